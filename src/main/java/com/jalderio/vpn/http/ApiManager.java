package com.jalderio.vpn.http;

import com.galsatix.vpn.repository.AppRepository;
import com.jalderio.vpn.util.immersion.AddCookiesInterceptor;

import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit services on the chosen API base URL (AppRepository.geturl()), sending the session cookie,
 * and plain GETs of full URLs (the subscription), answered on OkHttp's threads.
 */
public class ApiManager {
    private static final ApiManager INSTANCE = new ApiManager();
    private static final OkHttpClient PLAIN_CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();

    private final OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(new AddCookiesInterceptor())
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();
    private Retrofit retrofit;

    public static ApiManager getInstance() {
        return INSTANCE;
    }

    /**
     * A new base URL (after the domain probe) builds a new Retrofit; services are cheap proxies over it.
     */
    public synchronized <T> T getService(Class<T> service) {
        String url = AppRepository.INSTANCE.geturl();
        if (retrofit == null || !retrofit.baseUrl().toString().equals(url)) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(url)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
        }
        return retrofit.create(service);
    }

    public static void getAsync(String url, Callback callback) {
        PLAIN_CLIENT.newCall(new Request.Builder().url(url).build()).enqueue(callback);
    }
}
