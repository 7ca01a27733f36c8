package com.galsatix.vpn.bean;

/**
 * The server's answer before a connect: whether membership has expired, and need_time above 0 when the
 * line list changed since the user last loaded it.
 */
public class CheckUserLinkMo {
    private boolean is_expire;
    private int need_time;

    public boolean is_expire() {
        return is_expire;
    }

    public int getNeed_time() {
        return need_time;
    }
}
