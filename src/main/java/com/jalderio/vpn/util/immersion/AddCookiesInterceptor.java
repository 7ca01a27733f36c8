/*
 * Adds the saved cookie string as a Cookie header to each request in the OkHttp chain, reading the
 * preference per request so a new login applies at once.
 */
package com.jalderio.vpn.util.immersion;

import com.jalderio.vpn.util.PrefersUtil;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends the session cookie that the login saved (PrefersUtil COOKIE_CONTENT) with every request.
 */
public class AddCookiesInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        String cookies = PrefersUtil.getString(PrefersUtil.COOKIE_CONTENT);
        if (!cookies.isEmpty()) {
            // header() replaces any Cookie header the request already had; an empty value adds
            // none.
            builder.header("Cookie", cookies);
        }
        return chain.proceed(builder.build());
    }
}
