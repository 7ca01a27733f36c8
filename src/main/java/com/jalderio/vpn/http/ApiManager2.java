package com.jalderio.vpn.http;

/**
 * The user API's name for ApiManager: the same client, base URL and cookie.
 */
public class ApiManager2 {

    public static ApiManager getInstance() {
        return ApiManager.getInstance();
    }
}
