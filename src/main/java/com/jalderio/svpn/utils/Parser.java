package com.jalderio.svpn.utils;

import android.util.Base64;

import com.jalderio.svpn.database.Profile;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads ShadowsocksR links: ssr:// then URL-safe base64 of
 * host:port:protocol:method:obfs:base64(password)/?obfsparam=..&protoparam=..&remarks=..,
 * every parameter base64 too. The vendor adds node_id, node_class, node_heartbeat and rtts.
 */
public class Parser {
    /**
     * Takes the run of base64 characters after the scheme, in either alphabet and any case of ssr;
     * the match ends at the first other character, such as a space or newline.
     */
    private static final Pattern SSR_LINK = Pattern.compile("(?i)ssr://([A-Za-z0-9+/=_-]+)");
    private static final Pattern SSR_BODY =
            Pattern.compile("^(.+):(\\d+):([^:]*):([^:]*):([^:]*):([^:/?]*)/?(?:\\?(.*))?$", Pattern.DOTALL);

    /**
     * Mapping + and / to - and _ lets both alphabets decode; a decode error throws
     * IllegalArgumentException, and since password and query values pass through here too, one bad
     * value drops the whole link.
     */
    private static String decode(String text) {
        String urlSafe = text.trim().replace('+', '-').replace('/', '_');
        return new String(Base64.decode(urlSafe, Base64.URL_SAFE), StandardCharsets.UTF_8);
    }

    /**
     * Every ssr:// link in the text as a Profile, in order; links that do not decode are left out.
     */
    public static ArrayList<Profile> findAllSsr(String text) {
        ArrayList<Profile> profiles = new ArrayList<>();
        if (text == null) return profiles;
        Matcher link = SSR_LINK.matcher(text);
        while (link.find()) {
            try {
                // parse returns null when the decoded text does not fit SSR_BODY; such links are
                // skipped like undecodable ones.
                Profile profile = parse(decode(link.group(1)));
                if (profile != null) profiles.add(profile);
            } catch (IllegalArgumentException e) {
                // not base64: not a link
            }
        }
        return profiles;
    }

    private static Profile parse(String body) {
        Matcher m = SSR_BODY.matcher(body.trim());
        if (!m.matches()) return null;
        Profile profile = new Profile();
        profile.host = m.group(1);
        profile.remotePort = Integer.parseInt(m.group(2));
        profile.protocol = m.group(3);
        profile.method = m.group(4);
        profile.obfs = m.group(5);
        profile.password = decode(m.group(6));
        if (m.group(7) == null) return profile;
        for (String pair : m.group(7).split("&")) {
            int eq = pair.indexOf('=');
            // A pair without = is ignored; keys not listed below are decoded and then dropped.
            if (eq < 0) continue;
            String value = decode(pair.substring(eq + 1));
            switch (pair.substring(0, eq)) {
                case "obfsparam": profile.obfs_param = value; break;
                case "protoparam": profile.protocol_param = value; break;
                case "remarks": profile.name = value; profile.ssr_name = value; break;
                case "node_id": profile.node_id = toInt(value); break;
                case "node_class": profile.node_class = toInt(value); break;
                case "node_heartbeat": profile.node_heartbeat = toLong(value); break;
                case "rtts": profile.rtts = toInt(value); break;
            }
        }
        return profile;
    }

    private static int toInt(String value) {
        return (int) toLong(value);
    }

    private static long toLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            // An empty or non-numeric value reads as 0, the same as an absent key.
            return 0;
        }
    }
}
