/*
 * Declares the Retrofit calls for the signed-in user; each returns an RxJava Observable of BaseMo
 * that sends nothing until subscribed. GET calls pass values in the query string, and the node and
 * device calls send them as form fields.
 */
package com.jalderio.vpn.http.apiservice;

import com.galsatix.vpn.bean.BannerMo;
import com.galsatix.vpn.bean.BaseMo;
import com.galsatix.vpn.bean.CheckUserLinkMo;
import com.galsatix.vpn.bean.UserInfoMo;
import com.galsatix.vpn.ui.tuiguang.module.TuiGuangRePacketMo;

import java.util.ArrayList;

import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The logged-in user's API (the session cookie says who).
 */
public interface UserApiService {

    /** The user's red packets in the given state (0: not yet taken). */
    @GET("api/user/red_packets")
    Observable<BaseMo<ArrayList<TuiGuangRePacketMo>>> redPacketsList(@Query("state") int state);

    /**
     * POST with no body or fields.
     */
    @POST("api/user/refresh_token")
    Observable<BaseMo<String>> refreshToken();

    @GET("api/user/info")
    Observable<BaseMo<UserInfoMo>> userInfo();

    /**
     * checkUserLink(12) requests api/user/check_link?node_id=12, relative to the base URL.
     */
    @GET("api/user/check_link")
    Observable<BaseMo<CheckUserLinkMo>> checkUserLink(@Query("node_id") int nodeId);

    @FormUrlEncoded
    @POST("api/node/check_use")
    Observable<BaseMo<Object>> checkUse(@Field("device_id") String deviceId);

    /**
     * nodeStart, nodeSuccess and nodeEnd send the same node_id and device_id fields to different
     * paths.
     */
    @FormUrlEncoded
    @POST("api/node/start")
    Observable<BaseMo<Object>> nodeStart(@Field("node_id") int nodeId, @Field("device_id") String deviceId);

    @FormUrlEncoded
    @POST("api/node/success")
    Observable<BaseMo<Object>> nodeSuccess(@Field("node_id") int nodeId, @Field("device_id") String deviceId);

    @FormUrlEncoded
    @POST("api/node/end")
    Observable<BaseMo<Object>> nodeEnd(@Field("node_id") int nodeId, @Field("device_id") String deviceId);

    /** Banners shown at a place in the app (4: the link tab). */
    @GET("api/banner")
    Observable<BaseMo<ArrayList<BannerMo>>> getBanner(@Query("type") int type);
}
