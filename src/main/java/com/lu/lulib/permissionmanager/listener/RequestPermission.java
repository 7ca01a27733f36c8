package com.lu.lulib.permissionmanager.listener;

import android.app.Activity;

/**
 * Implemented by an Activity's nested Permissions class, which PermissionMagager_APT creates.
 */
public interface RequestPermission {

    void requestPermission(Activity activity, String[] permission);

    void onRequestPermissionsResult(Activity activity, int requestCode, int[] grantResults);
}
