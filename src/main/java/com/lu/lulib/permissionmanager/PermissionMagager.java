/*
 * Runs Android runtime permission requests and reports the outcome by reflectively calling the
 * target Activity's method annotated with @OnPermission, passing a CallType. requset either
 * reports at once (already granted, or a rationale is due) or shows the system dialog. The
 * Activity must forward its onRequestPermissionsResult to onRequsetPermissionsResult, which turns
 * the grant results into a CallType. The permission array from the latest requset call sits in a
 * static field read by the result handler and by the retry object, so each new request replaces
 * the one before it for every Activity.
 */
package com.lu.lulib.permissionmanager;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

import com.lu.lulib.permissionmanager.annotation.OnPermission;
import com.lu.lulib.permissionmanager.listener.PermissionRequest;
import com.lu.lulib.permissionmanager.type.CallType;
import com.lu.lulib.permissionmanager.utils.PermissionUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

/**
 * <b>功能描述：</b>基于反射的权限申请处理类                  <br />
 */
public class PermissionMagager {

    /**
     * Tags the system dialog so onRequsetPermissionsResult can tell its own results apart; any
     * other request code is ignored.
     */
    private static final int REQUEST_PERMISSION_CODE = 666;
    /**
     * Static and shared across all activities; it holds whatever array the most recent requset
     * call passed.
     */
    private static String[] requestedPermissions;

    private PermissionMagager() {
    }

    public static void requset(Activity target, String[] permission) {
        PermissionMagager.requestedPermissions = permission;

        // When every permission is already granted, YES is reported without showing any dialog.
        if (PermissionUtils.hasSelfPermissions(target, requestedPermissions)) {
            //已经有这些权限啦
            findOnPermissionMethodAndInvoke(target, CallType.YES);
        } else {
            //没申请过
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, requestedPermissions)) {
                //之前申请被拒绝过
                findOnPermissionMethodAndInvoke(target, CallType.NO);
            } else {
                // Only reached when permissions are missing and no rationale is due; the answer
                // arrives later through onRequsetPermissionsResult.
                ActivityCompat.requestPermissions(target, requestedPermissions, REQUEST_PERMISSION_CODE);
            }
        }
    }

    /**
     * 在Activity的onRequestPermissionsResult方法里面调用
     */
    public static void onRequsetPermissionsResult(Activity target, int requestCode, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION_CODE) {
            //对比申请回结果
            if (PermissionUtils.verifyPermissions(grantResults)) {
                //同意了这申请
                findOnPermissionMethodAndInvoke(target, CallType.YES);
            } else {
                //拒绝了这个申请
                if (!PermissionUtils.shouldShowRequestPermissionRationale(target, requestedPermissions)) {
                    //用户选择了不在询问
                    findOnPermissionMethodAndInvoke(target, CallType.NO_NEVER_ASK_AGAIN);
                }else {
                    //用户选择了拒绝
                    findOnPermissionMethodAndInvoke(target, CallType.NO_HINT);
                }
            }
        }
    }


    /**
     * 寻找OnPermission方法回调
     */
    private static void findOnPermissionMethodAndInvoke(Activity target, CallType callType) {
        // getDeclaredMethods returns only methods declared on the concrete class, so an annotated
        // method in a superclass is not found.
        Class clazz = target.getClass();
        Method[] methods = clazz.getDeclaredMethods();   //获取类中的所有方法

        //寻找@OnPermission注解
        Method onPermissionMethod = null;
        int methodParamLenth = 0;
        // Only the first annotated method found is checked and used; the signature checks below
        // throw outside the try block, so a bad signature crashes the caller.
        for (Method method : methods) {
            OnPermission onPermission = method.getAnnotation(OnPermission.class);
            if (onPermission != null) {
                onPermissionMethod = method;

                // The string form of void.class is "void", so any other return type fails here.
                if (!"void".equalsIgnoreCase(method.getReturnType().toString())) {
                    throw new RuntimeException(method.getName() + "方法返回类型不为void");
                }

                Class<?>[] parameterTypes = onPermissionMethod.getParameterTypes();
                methodParamLenth = parameterTypes.length;

                if (methodParamLenth == 0 || methodParamLenth > 2) {
                    throw new RuntimeException(method.getName() + "参数长度不合法只能为1或者2");
                }

                // At least one parameter is guaranteed by the length check above, so index 0
                // exists.
                if(parameterTypes[0] != CallType.class){
                    throw new RuntimeException(method.getName() + "第一个参数类型不合法，必须为CallType");
                }

                if(methodParamLenth > 1 && parameterTypes[1] != PermissionRequest.class){
                    throw new RuntimeException(method.getName() + "第二个参数类型不合法，必须为PermissionRequest");
                }

                break;
            }
        }

        // With no annotated method the result is silently dropped.
        if(onPermissionMethod != null){
            try {
                // Lets the callback be private.
                onPermissionMethod.setAccessible(true);
                if(methodParamLenth == 1){
                    onPermissionMethod.invoke(target, callType);
                }else if (methodParamLenth == 2){
                    PermissionRequest request;
                    // A refusal (NO or NO_HINT) gets a PermissionRequest for asking again; every
                    // other result passes null.
                    if(callType == CallType.NO_HINT || callType == CallType.NO){
                        request = new PermissionRequestImpl(target);
                    }else {
                        request = null;
                    }
                    onPermissionMethod.invoke(target, callType, request);
                }
            } catch (Exception e) {
                // Reflection errors, and exceptions thrown by the callback itself (wrapped in
                // InvocationTargetException), are printed and swallowed.
                e.printStackTrace();
            }
        }
    }


    /**
     * 下次再次申请权限的实现类
     */
    private static final class PermissionRequestImpl implements PermissionRequest{

        /**
         * A weak reference keeps a retained request object from holding the Activity alive after
         * it is destroyed.
         */
        private final WeakReference<Activity> weakTarget;

        private PermissionRequestImpl(Activity target) {
            this.weakTarget = new WeakReference<Activity>(target);
        }

        @Override
        public void proceed() {
            Activity target = weakTarget.get();
            if(target != null){
                // Uses the static array as it is at the time proceed runs, so a requset call made
                // in between changes what is asked for.
                ActivityCompat.requestPermissions(target, requestedPermissions, REQUEST_PERMISSION_CODE);
            }
        }
    }
}
