package com.lu.lulib.permissionmanager.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the Activity method (void; CallType, optionally PermissionRequest) that receives the
 * result of PermissionMagager.requset.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OnPermission {
}
