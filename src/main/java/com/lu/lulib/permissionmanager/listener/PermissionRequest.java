/*
 * One action a permission handler can call to run the request once more.
 */
package com.lu.lulib.permissionmanager.listener;

/**
 * 再次申请权限
 */
public interface PermissionRequest {

    void proceed();
}
