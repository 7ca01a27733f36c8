package com.jalderio.vpn.http;

import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Plain GETs of full URLs (the subscription), answered on OkHttp's threads.
 */
public class ApiManager3 {
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();

    public static void getAsync(String url, Callback callback) {
        CLIENT.newCall(new Request.Builder().url(url).build()).enqueue(callback);
    }
}
