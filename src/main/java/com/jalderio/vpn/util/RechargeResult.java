/*
 * Helpers that turn outcomes into strings: failOf passes the message through unchanged, and
 * successOf always returns null.
 */
package com.jalderio.vpn.util;

public class RechargeResult {

    public RechargeResult() {
    }

    public static String failOf(String msg) {



        return msg;
    }

    public static String successOf(boolean cached) {
        return null;
    }

}
