package com.galsatix.vpn.http

import com.galsatix.vpn.bean.BaseMo
import com.galsatix.vpn.bean.ConfigMo
import com.galsatix.vpn.bean.NoticeMo
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Url

interface ApiService {

    /**
     * The config from one base URL (a full URL: the domain probe asks each in turn).
     */
    @GET
    suspend fun getConfig(@Url url: String): Response<BaseMo<ConfigMo>>

    /**
     * Logs the device in (a new device becomes a free member); the session comes back as a cookie.
     */
    @FormUrlEncoded
    @POST("api/login")
    suspend fun login(@Field("device_id") deviceId: String): Response<BaseMo<Any>>

    @GET("api/notice")
    suspend fun getNotice(): Response<BaseMo<NoticeMo>>
}
