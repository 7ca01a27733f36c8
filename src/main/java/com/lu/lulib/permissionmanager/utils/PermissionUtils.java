/*
 * Static checks over several permissions at once, each returning as soon as one permission decides
 * the answer.
 */
package com.lu.lulib.permissionmanager.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtils {

    private PermissionUtils() {
    }

    /**
     * 是否已有全部权限
     */
    public static boolean hasSelfPermissions(Context context, String... permissions) {
        // An empty list returns true, since no permission is missing.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 是否有权限之前被拒绝过
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String... permissions) {
        // True as soon as any one permission needs a rationale; an empty list gives false.
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 申请结果是否全部同意
     */
    public static boolean verifyPermissions(int... grantResults) {
        // An empty result array counts as not granted, unlike an empty list in hasSelfPermissions.
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
