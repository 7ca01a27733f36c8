package com.jalderio.vpn.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class Base64Utils {

    /**
     * Decodes standard or URL-safe base64 (padding optional) to UTF-8 text.
     */
    public static String decode(String text) {
        String standard = text.trim().replace('-', '+').replace('_', '/');
        return new String(Base64.decode(standard, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
