/*
 * Broadcast receiver for the older connectivity broadcast; it turns each broadcast into a NetType
 * and calls observers' annotated methods by reflection. registerObserver scans an object's class
 * once for @Network methods, checks that each is void with one parameter, and caches them in a map
 * keyed by the object. onReceive updates the stored netType, and post walks that map. A cached
 * method is called only when its parameter accepts a NetType and its annotation's netType matches
 * the current state or the state is NONE. unRegisterAllObserver empties the map and asks
 * NetworkManager to unregister this receiver.
 */
package com.lu.lulib.networkmanager.core;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lu.lulib.networkmanager.NetworkManager;
import com.lu.lulib.networkmanager.annotation.Network;
import com.lu.lulib.networkmanager.bean.MethodManager;
import com.lu.lulib.networkmanager.type.NetType;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NetWorkChangReceiver extends BroadcastReceiver {

    /**
     * Maps each observer object to its annotated methods, found once at registration. Because
     * these are HashMap keys, two observers that are equal count as one. unRegisterAllObserver
     * sets this to null.
     */
    private Map<Object,List<MethodManager>> observerMethods;

    /**
     * Last state worked out from a broadcast. It starts as AUTO and is kept when a broadcast
     * carries no NetworkInfo.
     */
    private NetType netType = NetType.AUTO;

    public NetWorkChangReceiver(){
        observerMethods = new HashMap<>();
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null){
            return;
        }
        // Any other action is ignored and sends no notification.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equalsIgnoreCase(intent.getAction())){
            NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // When the extra is missing, the type is not changed, but post below still runs, so
            // observers receive the previous value.
            if (networkInfo != null) {
                //判断网络连接类型，只有在3g或wifi里进行一些业务的处理
                if (NetworkInfo.State.CONNECTED == networkInfo.getState() && networkInfo.isAvailable()
                        && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)) {
                    // Reached only for a connected, available Wi-Fi or mobile network. Mobile maps
                    // to CMNET and Wi-Fi to WIFI, so this receiver never produces CMWAP. Other
                    // network types, or any state other than CONNECTED, go to the else branch and
                    // give NONE.
                    if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE){
                        netType = NetType.CMNET;

                    } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI){
                        netType = NetType.WIFI;
                    }
                    //处理网络已经连接的情况
                } else {
                    //显示一个没有网络的图标
                    netType = NetType.NONE;
                }
            }



            post();
        }

    }

    /**
     * 通知
     */
    private void post() {
        // The null check covers the state after unRegisterAllObserver, when the map has been set
        // to null.
        if (observerMethods == null || observerMethods.isEmpty()) {
            return;
        }

        Set<Object> set = observerMethods.keySet();
        for (Object observer : set) {
            List<MethodManager> methodList = observerMethods.get(observer);
            if (methodList != null) {
                for (MethodManager methodManager : methodList) {

                    Class<?> type = methodManager.getType();
                    //判断参数是否相互匹配
                    if (type.isAssignableFrom(netType.getClass())) {
                        // AUTO methods get every change; the others get their own type plus NONE.
                        // For example, with netType WIFI a CMNET method is skipped, but when the
                        // network drops to NONE it is called too.
                        switch (methodManager.getNetType()) {
                            case AUTO:
                                invoke(methodManager.getMethod(), observer, netType);
                                break;
                            case WIFI:
                                if (netType == NetType.WIFI || netType == NetType.NONE) {
                                    invoke(methodManager.getMethod(), observer, netType);
                                }
                                break;
                            case CMNET:
                                if (netType == NetType.CMNET || netType == NetType.NONE) {
                                    invoke(methodManager.getMethod(), observer, netType);
                                }
                                break;
                            case CMWAP:
                                if (netType == NetType.CMWAP || netType == NetType.NONE) {
                                    invoke(methodManager.getMethod(), observer, netType);
                                }
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * 通过反射的方式执行方法的调用
     *
     * @param method 方法
     * @param observer 执行对象
     * @param netType 参数
     */
    private void invoke(Method method, Object observer, NetType netType) {
        try {
            // An exception thrown by the observer, or an access failure, is printed and swallowed,
            // so the remaining observers are still notified.
            method.invoke(observer, netType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 注册添加@Network注解方法的ViewBean或者Activity
     *
     * @param register ViewBean或者Activity实例
     */
    public void registerObserver(Object register) {
        List<MethodManager> methodList = observerMethods.get(register);
        // Registering the same object again keeps the cached list and scans nothing. If the scan
        // throws, nothing is put into the map, so the object stays unregistered.
        if (methodList == null) {
            //查找@Network注解的方法，并添加到缓存
            methodList = findAnnotationMethod(register);
            observerMethods.put(register, methodList);
        }
    }

    /**
     * 获取添加@Network注解的方法特征
     *
     * @param register ViewBean或者Activity实例
     * @return 方法特征
     */
    private List<MethodManager> findAnnotationMethod(Object register) {
        List<MethodManager> methodList = new ArrayList<>();

        Class<?> clazz = register.getClass();
        // Only methods declared on the object's own class are scanned, so annotated methods of
        // superclasses are ignored. Private methods are found and made accessible here.
        Method[] methods = clazz.getDeclaredMethods();
        for (Method method : methods) {
            //获取方法的注解
            Network networkAnnotation = method.getAnnotation(Network.class);
            if (networkAnnotation == null) {
                continue;
            }
            //判断方法返回值
            String returnType = method.getReturnType().toString();
            // For void.class, toString yields "void", while reference types read "class ..." or
            // "interface ..." and primitives give their own names. Any non-void annotated method
            // therefore aborts registration of the whole object.
            if (!"void".equalsIgnoreCase(returnType)) {
                throw new RuntimeException(method.getName() + "方法返回类型不为void");
            }

            //获取方法参数
            Class<?>[] paramterTypes = method.getParameterTypes();
            if (paramterTypes.length != 1) {
                //局限性就在此处，可按需求处理
                throw new RuntimeException(method.getName() + "参数长度不为1");
            }
            // Lets post call private annotated methods without an IllegalAccessException.
            method.setAccessible(true);
            methodList.add(new MethodManager(paramterTypes[0],
                    networkAnnotation.netType(),
                    method));
        }
        return methodList;
    }



    /**
     * 注销指定对象下的所有事件
     *
     * @param register Activity
     */
    public void unRegisterObserver (Object register) {
        // Removing an object that was never registered changes nothing.
        if (observerMethods != null && !observerMethods.isEmpty()) {
            observerMethods.remove(register);
        }
    }

    /**
     * 反注册所有
     */
    public void unRegisterAllObserver(){
        if (!observerMethods.isEmpty()) {
            observerMethods.clear();
        }
        // The system registration is dropped only if this is the receiver NetworkManager currently
        // holds. After this the map is null, so post returns early.
        NetworkManager.getInstance().unregisterReceiver(this);
        observerMethods= null;
    }
}
