package com.lu.lulib.permissionmanager.type;

/**
 * 权限申请结果
 */
public enum CallType {
    //已授权
    YES,
    //之前被拒绝过
    NO,
    //用户拒绝
    NO_HINT,
    //用户拒绝并选择不再询问
    NO_NEVER_ASK_AGAIN
}
