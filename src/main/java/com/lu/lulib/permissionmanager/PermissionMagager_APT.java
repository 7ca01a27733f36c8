/*
 * Hands permission requests and their results to a companion class loaded by name at runtime,
 * expected to implement RequestPermission. Any failure to find, create or cast it is printed and
 * ignored, so nothing is requested.
 */
package com.lu.lulib.permissionmanager;

import android.app.Activity;

import com.lu.lulib.permissionmanager.listener.RequestPermission;

/**
 * <b>功能描述：</b>基于APT的权限申请处理类                  <br />
 */
public class PermissionMagager_APT {

    private PermissionMagager_APT() {
    }

    public static void requset(Activity activity, String[] permission) {
        // For an Activity class a.b.Main this names the nested class a.b.Main$Permissions.
        String fullClassName = activity.getClass().getName() + "$Permissions";

        try {
            Class<?> clazz = Class.forName(fullClassName);
            // newInstance needs an accessible no-argument constructor.
            RequestPermission permissions = (RequestPermission) clazz.newInstance();
            permissions.requestPermission(activity, permission);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void onRequsetPermissionsResult(Activity activity, int requestCode, int[] grantResults) {
        String fullClassName = activity.getClass().getName() + "$Permissions";

        try {
            Class<?> clazz = Class.forName(fullClassName);
            // A fresh instance is made here too, so it shares no instance state with the one used
            // for the request.
            RequestPermission permissions = (RequestPermission) clazz.newInstance();
            permissions.onRequestPermissionsResult(activity, requestCode, grantResults);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
