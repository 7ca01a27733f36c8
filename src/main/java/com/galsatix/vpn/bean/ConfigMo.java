package com.galsatix.vpn.bean;

import java.util.ArrayList;

/**
 * The app config: the server's API base URLs, the newest version code (forced or not) and the splash ad link.
 */
public class ConfigMo {
    public ArrayList<String> urls = new ArrayList<>();
    public int version_code;
    public boolean force_update;
    public String ad_link = "";
}
