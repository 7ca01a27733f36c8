package com.lu.lulib.networkmanager.type;

/**
 * 网络类型
 */
public enum NetType {
    //有网络，包括Wifi/gprs
    AUTO,
    WIFI,
    //PC、笔记本、PDA
    CMNET,
    //手机上网
    CMWAP,
    //没有网络
    NONE
}
