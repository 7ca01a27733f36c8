/*
 * Checks PermissionMagager's request flow on Robolectric activities. AskActivity has a private
 * method annotated with OnPermission. For each outcome it receives a CallType, plus a
 * PermissionRequest when one is given. The first test walks one permission through a request, an
 * ignored result and matching results, with the rationale flag off and then on, and finally a
 * grant. It then checks that NO_HINT's request asks again. In the second test,
 * PermissionMagager_APT routes calls through the activity's nested Permissions class, which
 * records them in a static list.
 */
package com.lu.lulib.permissionmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.lu.lulib.permissionmanager.annotation.OnPermission;
import com.lu.lulib.permissionmanager.listener.PermissionRequest;
import com.lu.lulib.permissionmanager.listener.RequestPermission;
import com.lu.lulib.permissionmanager.type.CallType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionMagagerTest {

    private static final String[] CAMERA = {Manifest.permission.CAMERA};
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    public static class AskActivity extends Activity {
        final List<CallType> types = new ArrayList<>();
        PermissionRequest request;

        @OnPermission
        private void onPermission(CallType type, PermissionRequest request) {
            types.add(type);
            this.request = request;
        }
    }

    public static class AptActivity extends Activity {
        /**
         * Static, so it outlives the activity instance and collects both calls in order.
         */
        static final List<String> calls = new ArrayList<>();

        public static class Permissions implements RequestPermission {
            @Override
            public void requestPermission(Activity activity, String[] permission) {
                calls.add("request " + permission[0]);
            }

            @Override
            public void onRequestPermissionsResult(Activity activity, int requestCode, int[] grantResults) {
                calls.add("result " + requestCode);
            }
        }
    }

    @Test
    public void requestAndResultCallTheOnPermissionMethod() {
        AskActivity a = Robolectric.buildActivity(AskActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(a);

        // A permission not yet granted is requested with code 666, and no callback runs until a
        // result comes back.
        PermissionMagager.requset(a, CAMERA);
        assertTrue(a.types.isEmpty());
        assertEquals(666, shadow.getLastRequestedPermission().requestCode);
        assertArrayEquals(CAMERA, shadow.getLastRequestedPermission().requestedPermissions);

        // A result with any other request code is ignored.
        PermissionMagager.onRequsetPermissionsResult(a, 1, new int[]{DENIED});
        assertTrue(a.types.isEmpty());
        // Granted gives YES. Denied with no rationale to show gives NO_NEVER_ASK_AGAIN with a null
        // request.
        PermissionMagager.onRequsetPermissionsResult(a, 666, new int[]{PackageManager.PERMISSION_GRANTED});
        PermissionMagager.onRequsetPermissionsResult(a, 666, new int[]{DENIED});
        assertNull(a.request);
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA[0], true);
        // Denied while a rationale should be shown gives NO_HINT together with a request object.
        PermissionMagager.onRequsetPermissionsResult(a, 666, new int[]{DENIED});
        assertNotNull(a.request);
        a.request = null;
        PermissionMagager.requset(a, CAMERA);
        assertNotNull(a.request); // denied before: NO comes with a request to ask again
        shadowOf(a.getApplication()).grantPermissions(CAMERA);
        // Once the permission is granted, a request is answered with YES at once.
        PermissionMagager.requset(a, CAMERA);
        assertEquals(java.util.Arrays.asList(CallType.YES, CallType.NO_NEVER_ASK_AGAIN,
                CallType.NO_HINT, CallType.NO, CallType.YES), a.types);

        // NO_HINT's request asks again for the same permissions
        a.requestPermissions(new String[]{"other"}, 1);
        // The unrelated request just made ensures that the last request checked below can only
        // come from proceed.
        PermissionMagager.onRequsetPermissionsResult(a, 666, new int[]{DENIED});
        a.request.proceed();
        assertEquals(666, shadow.getLastRequestedPermission().requestCode);
        assertArrayEquals(CAMERA, shadow.getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void aptGoesThroughTheNestedPermissionsClass() {
        AptActivity a = Robolectric.buildActivity(AptActivity.class).setup().get();
        // The request and the result reach the nested class's methods, and request code 7 is
        // passed on unchanged.
        PermissionMagager_APT.requset(a, CAMERA);
        PermissionMagager_APT.onRequsetPermissionsResult(a, 7, new int[]{DENIED});
        assertEquals(java.util.Arrays.asList("request " + CAMERA[0], "result 7"), AptActivity.calls);
    }
}
