/*
 * Holds one notice from the server; its only field is the notice text.
 */
package com.galsatix.vpn.bean;

public class NoticeMo {
    private String content;

    public String getContent() {
        return content;
    }
}
