/*
 * Keeps app state in Android SharedPreferences through static helpers that all reach the
 * preferences via ShadowsocksApplication.apps, so that application object must exist before any
 * call. Most helpers share one private file named "constant". There, beans such as user info,
 * config, notice and the last profile are stored as Gson JSON strings under the key constants
 * below, and lists are stored the same way. A separate path writes a value into a caller-chosen
 * file as Base64 of Java object serialization. Every write uses commit(), which writes
 * synchronously on the calling thread.
 */
package com.jalderio.vpn.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalderio.svpn.ShadowsocksApplication;
import com.jalderio.svpn.database.Profile;
import com.galsatix.vpn.bean.ConfigMo;
import com.galsatix.vpn.bean.NoticeMo;
import com.galsatix.vpn.bean.ShopDeail;
import com.galsatix.vpn.bean.UserInfoMo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * 保存用户信息到sharedpreferences
 */
public class PrefersUtil {
    /**
     * Key names inside the "constant" file. A key must be read with the same getter type it was
     * written with, because SharedPreferences throws ClassCastException on a mismatch, for example
     * getString on Auto_Mode after setAutoMode.
     */
    public static final String ISLINENAME = "isLineName";
    public static final String ISFIRST = "isFirst";
    public static final String Notice="notice";
    public static final String is_first="is_first";
    public static final String is_firstspend="is_firstspend";
    public static final String Params="Params";
    public static final String is_cesu="is_cesu";
    public static final String is_cesusj="is_cesusj";
    public static final String V2ray_link="V2ray_link";
    public static final String Last_Line="Last_Line";
    public static final String is_notice="is_notice";
    public static final String change_code="change_code";
    public static final String COOKIE_CONTENT="cookies_content";
    public static final String Config = "config";//setting
    public static final String UserInfo="userInfo";
    public static final String FUserInfo="fuserInfo";
    public static final String LINKS="Links";
    public static final String Last_Profile ="LAST_Profile"; // last connection
    public static final String ServiceType ="ServiceType";
    public static final String BASE_URL_LIST ="base_url_list";
    public static final String Api_Host ="Api_Host";
    public static final String is_ok ="is_ok";
    public static final String is_shop ="is_shop";
    public static final String is_peizhi ="is_peizhi";
    public static final String Codes ="Codes";
    public static final String UserInfoKey = "userInfoKey";

    public static final String LineLink = "LineLink";

    public static final String LineLinkCountry = "LineLinkCountry";

    private static final String COOKIE_PREF = "cookies_prefs";

    public static final String rte = "rte";

    public static final String Auto_Mode = "Auto_Mode";


    /**
     * Source-only marker annotation: it is dropped at compile time and changes nothing at run
     * time.
     */
    @Retention(RetentionPolicy.SOURCE)
    private @interface PrefersKey {
    }


    /**
     * Serializes the object with ObjectOutputStream and Base64-encodes the bytes so they fit in a
     * string preference. A value whose class is not Serializable raises an IOException here and
     * yields null.
     */
    private static String Object2String(Object object) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos;
        try {
            oos = new ObjectOutputStream(baos);
            oos.writeObject(object);
            // Base64 output is plain ASCII, so building the String with the default charset does
            // not alter it.
            String objectVal = new String(android.util.Base64.encode(baos.toByteArray(),
                android.util.Base64.DEFAULT));
            oos.close();
            return objectVal;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Reverses Object2String: Base64-decodes, then reads one object back. Any failure inside the
     * try, such as a class that no longer loads or a mismatched serialVersionUID, is caught and
     * returns null. objectVal must be non-null, which get checks before calling.
     */
    private static Object String2Object(String objectVal) {
        byte[] buffer = android.util.Base64.decode(objectVal.getBytes(), android.util.Base64.DEFAULT);
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
        try {
            ObjectInputStream ois = new ObjectInputStream(bais);
            Object obj = ois.readObject();
            ois.close();
            return obj;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Unlike the other helpers, this form uses fileName as the preferences file name and prefersKey
     * as the entry inside it. If serialization fails, null reaches putString, which removes the
     * entry instead of storing a value.
     */
    public static void save(String fileName, String prefersKey, Object value) {
        SharedPreferences sharedPreferences = ShadowsocksApplication.apps.getApplicationContext().getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(prefersKey, Object2String(value));
        editor.commit();
    }

    /**
     * Reads what the three-argument save wrote under the same fileName and key. A null result
     * means either no entry or a value that failed to deserialize.
     */
    private static Object get(String fileName, String prefersKey) {
        SharedPreferences sharedPreferences = ShadowsocksApplication.apps.getApplicationContext().getSharedPreferences(fileName, Context.MODE_PRIVATE);
        String val = sharedPreferences.getString(prefersKey, null);

        if (val != null) {
            return String2Object(val);
        }

        return null;
    }



    //保存用户信息
    public static void saveUserInfo(UserInfoMo info) {
        // UserInfo and FUserInfo are two independent slots holding the same bean type as JSON, and
        // each getter parses only its own key.
        save(UserInfo, new Gson().toJson(info));
    }
    public static void saveFUserInfo(UserInfoMo info) {
        save(FUserInfo, new Gson().toJson(info));
    }

    public static UserInfoMo getUserInfo() {

        // An unset key reads as "", which Gson parses to null, so callers get null rather than an
        // empty object before the first save.
        return new Gson().fromJson(getString(UserInfo),UserInfoMo.class);
    }

    public static UserInfoMo getFUserInfo() {

        return new Gson().fromJson(getString(FUserInfo),UserInfoMo.class);
    }

    public static void saveConfig(ConfigMo info) {
        save(Config, new Gson().toJson(info));
    }
    public static ConfigMo getConfig() {

        return new Gson().fromJson(getString(Config),ConfigMo.class);
    }





    public static void saveProfile(Profile info) {
        save(Last_Profile, new Gson().toJson(info));
    }


    public static void saveNotice(NoticeMo info) {
        save(Notice, new Gson().toJson(info));
    }

    public static NoticeMo getNotice() {

        return new Gson().fromJson(getString(Notice),NoticeMo.class);
    }


    public static Profile getProfile() {

        return new Gson().fromJson(getString(Last_Profile),Profile.class);
    }


    public static void save(String Key, String value) {
        // Every typed helper below hardcodes the "constant" file name, so renaming it in only some
        // places would split reads from writes.
        SharedPreferences preferences = ShadowsocksApplication.apps.getApplicationContext().getSharedPreferences("constant", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(Key, value);
        editor.commit();
    }


    public static void save(String Key, int value) {
        SharedPreferences preferences = ShadowsocksApplication.apps.getApplicationContext().getSharedPreferences("constant", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(Key, value);
        editor.commit();
    }

    public static void save(String Key, long value) {
        SharedPreferences preferences = ShadowsocksApplication.apps.getApplicationContext().getSharedPreferences("constant", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(Key, value);
        editor.commit();
    }


    public static String getString(String Key) {
        SharedPreferences preferences = ShadowsocksApplication.apps.getApplicationContext().getSharedPreferences("constant", Context.MODE_PRIVATE);
        // Missing keys yield an empty string, never null, so callers cannot tell an unset key from
        // a saved "".
        return preferences.getString(Key, "");
    }


    /**
     * defaultValue is returned only when the key is missing.
     */
    public static int getInt(String Key, int defaultValue) {
        SharedPreferences preferences = ShadowsocksApplication.apps.getApplicationContext().getSharedPreferences("constant", Context.MODE_PRIVATE);
        return preferences.getInt(Key, defaultValue);
    }

    public static long getLong(String Key, long defaultValue) {
        SharedPreferences preferences = ShadowsocksApplication.apps.getApplicationContext().getSharedPreferences("constant", Context.MODE_PRIVATE);
        return preferences.getLong(Key, defaultValue);
    }

    /**
     * After removal, getString returns "" and getInt or getLong return the caller's default.
     */
    public static void remove(String Key) {
        SharedPreferences preferences = ShadowsocksApplication.apps.getApplicationContext().getSharedPreferences("constant", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(Key);
        editor.commit();
    }


    public static ArrayList<String> getList(String Key) {
        SharedPreferences preferences = ShadowsocksApplication.apps.getApplicationContext().getSharedPreferences("constant", Context.MODE_PRIVATE);
        String data = preferences.getString(Key, "");
        Gson gson = new Gson();

        // An unset or cleared key gives "", which Gson turns into null, so this can return null.
        // Gson builds an ArrayList for a List type, which lets the result be assigned to
        // ArrayList.
        return gson.fromJson(data, new TypeToken<List<String>>() {
        }.getType());
    }

    public static ArrayList<ShopDeail> getList2(String Key) {
        SharedPreferences preferences = ShadowsocksApplication.apps.getApplicationContext().getSharedPreferences("constant", Context.MODE_PRIVATE);
        String data = preferences.getString(Key, "");
        Gson gson = new Gson();

        ArrayList<ShopDeail> list = gson.fromJson(data, new TypeToken<List<ShopDeail>>() {
        }.getType());

        // Unlike getList, an absent or cleared list becomes a fresh empty ArrayList, so callers
        // can iterate without a null check.
        return list ==null?new ArrayList<ShopDeail>(): list;
    }




    public static void saveList(String Key, ArrayList<String> value) {
        SharedPreferences preferences = ShadowsocksApplication.apps.getApplicationContext().getSharedPreferences("constant", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // A null list is written by Gson as the text null, which getList parses back to null.
        editor.putString(Key, new Gson().toJson(value));
        editor.commit();
    }


    public static void clearList(String key) {
        SharedPreferences preferences = ShadowsocksApplication.apps.getApplicationContext().getSharedPreferences("constant", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Writes "" instead of removing the key. getList then returns null and getList2 an empty
        // list, the same as for a missing key.
        editor.putString(key,"");
        editor.commit();
    }


    public static void saveList2(String Key, ArrayList<ShopDeail> value) {
        SharedPreferences preferences = ShadowsocksApplication.apps.getApplicationContext().getSharedPreferences("constant", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(Key, new Gson().toJson(value));
        editor.commit();
    }

    public static int getAutoMode() {
        // Returns 0 until setAutoMode has stored a value. It pairs with the int save overload that
        // setAutoMode uses.
        return PrefersUtil.getInt(Auto_Mode,0);
    }

    public static void setAutoMode(int value) {
        PrefersUtil.save(Auto_Mode,value);
    }
    public static String getLastLine() {
        // Returns "" when no line has been saved yet.
        return PrefersUtil.getString(Last_Line);
    }

    public static void setLastLine(String lineName) {
        PrefersUtil.save(Last_Line,lineName);
    }
}
