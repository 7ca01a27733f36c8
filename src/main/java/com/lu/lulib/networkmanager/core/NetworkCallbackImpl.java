/*
 * Connectivity callback for API 21 and later that classifies the validated network and calls
 * observers' @Network methods by reflection. It keeps a map from each registered object to its
 * void, one-parameter annotated methods. post calls those whose annotation type matches the
 * current state, and calls all of them for NONE. onCapabilitiesChanged and onLost set netType and
 * notify, while onAvailable only resets it to AUTO without notifying.
 */
package com.lu.lulib.networkmanager.core;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.lu.lulib.networkmanager.NetworkManager;
import com.lu.lulib.networkmanager.bean.MethodManager;
import com.lu.lulib.networkmanager.type.NetType;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class NetworkCallbackImpl extends ConnectivityManager.NetworkCallback {

    private static final String TAG = "NetworkCallbackImpl";

    /**
     * Maps each observer object to the annotated methods found for it. unRegisterAllObserver sets
     * this to null.
     */
    private Map<Object,List<MethodManager>> observerMethods;

    /**
     * Current state. It starts as AUTO and is reset to AUTO whenever a network becomes available,
     * before its capabilities are known.
     */
    private NetType netType = NetType.AUTO;

    public NetworkCallbackImpl(){
        observerMethods = new HashMap<>();
    }

    @Override
    public void onAvailable(@NonNull Network network) {
        super.onAvailable(network);
        // No post here: observers are notified only once onCapabilitiesChanged reports the network
        // as validated, so a network that never validates produces no notification.
        netType = NetType.AUTO;
        Log.e(TAG, "onAvailable: "+network.toString());
    }

    @Override
    public void onLost(@NonNull Network network) {
        super.onLost(network);
        // Any lost network gives NONE, which post delivers to every annotated method whose
        // parameter accepts a NetType, whatever type its annotation names.
        netType = NetType.NONE;
        Log.e(TAG, "onLost: "+network.toString());
        post();
    }

    @Override
    public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
        super.onCapabilitiesChanged(network, networkCapabilities);
        //蜂窝网络无法区分是net还是wap
        boolean isConnect = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Capability updates without NET_CAPABILITY_VALIDATED keep the previous netType and notify
        // no one.
        if (isConnect) {
            Log.e(TAG, "onCapabilitiesChanged: "+networkCapabilities.toString());
            // Wi-Fi is tested first, so a network with both transports counts as WIFI. Cellular is
            // reported as CMWAP, and any other transport, such as Ethernet, as CMNET.
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)){
                netType = NetType.WIFI;
            } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)){
                netType = NetType.CMWAP;
            } else {
                netType = NetType.CMNET;
            }
            post();
        }
    }

    /**
     * 通知
     */
    private void post() {
        if (observerMethods.isEmpty()) {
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
                        // Worked case: a method annotated CMWAP runs when a validated cellular
                        // network arrives and when any network is lost, but not for Wi-Fi. An AUTO
                        // method runs in all three cases.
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
            // A failure inside one observer is printed and does not stop the loop over the others.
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
        // A second registration of the same object is ignored. A scan that throws leaves the
        // object out of the map.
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
        // getDeclaredMethods returns this class's own methods, private ones included, but none
        // inherited from superclasses.
        Method[] methods = clazz.getDeclaredMethods();
        for (Method method : methods) {
            //获取方法的注解
            com.lu.lulib.networkmanager.annotation.Network networkAnnotation = method.getAnnotation(com.lu.lulib.networkmanager.annotation.Network.class);
            if (networkAnnotation == null) {
                continue;
            }
            //判断方法返回值
            String returnType = method.getReturnType().toString();
            // Any return type whose string form is not "void" throws and stops the scan for the
            // whole object.
            if (!"void".equalsIgnoreCase(returnType)) {
                throw new RuntimeException(method.getName() + "方法返回类型不为void");
            }

            //获取方法参数
            Class<?>[] paramterTypes = method.getParameterTypes();
            if (paramterTypes.length != 1) {
                //局限性就在此处，可按需求处理
                throw new RuntimeException(method.getName() + "参数长度不为1");
            }
            // Needed so that post can invoke private annotated methods.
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
        // Unknown objects are ignored.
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
        // Unregistering goes through NetworkManager, which does nothing if its ConnectivityManager
        // is not set.
        NetworkManager.getInstance().unregisterNetworkCallback(this);
        observerMethods= null;
    }
}
