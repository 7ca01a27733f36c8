package com.jalderio.svpn.database;

/**
 * One SSR line. Parser fills it from an ssr:// link; ProfileManager stores it and gives the id.
 */
public class Profile {
    public int id;
    public String name = "";
    public String ssr_name = "";
    public String host = "";
    public int remotePort;
    public String password = "";
    public String method = "";
    public String protocol = "";
    public String obfs = "";
    public String obfs_param = "";
    public String protocol_param = "";
    public String route = "all";
    public int node_id;
    public int node_class;
    public long node_heartbeat;
    public int rtts;
    public long elapsed;
}
