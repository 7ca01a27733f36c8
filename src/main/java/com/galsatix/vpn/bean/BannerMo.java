package com.galsatix.vpn.bean;

/**
 * navigation: 0 or 3 a web page, 1 ad exchange, 2 share, 4 navigation.
 */
public class BannerMo {
    private int navigation;
    private String title;
    private String url;

    public int getNavigation() {
        return navigation;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
