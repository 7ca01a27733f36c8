package com.lu.lulib.networkmanager.bean;

import com.lu.lulib.networkmanager.type.NetType;

import java.lang.reflect.Method;

/**
 * An @Network method: its parameter type, the NetType it listens for, and the method itself.
 */
public class MethodManager {

    private Class<?> type;

    private NetType netType;

    private Method method;

    public MethodManager(Class<?> type, NetType netType, Method method) {
        this.type = type;
        this.netType = netType;
        this.method = method;
    }

    public Class<?> getType() {
        return type;
    }

    public NetType getNetType() {
        return netType;
    }

    public Method getMethod() {
        return method;
    }
}
