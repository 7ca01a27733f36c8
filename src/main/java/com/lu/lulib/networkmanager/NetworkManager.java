/*
 * Process-wide singleton that listens for connectivity changes and passes observer registration to
 * whichever listener init set up. On API 21 and later that is a NetworkCallbackImpl registered
 * with ConnectivityManager; on older versions it is a NetWorkChangReceiver registered for the
 * connectivity broadcast. The observer methods throw RuntimeException while the listener for the
 * running API level is still null. Each listener keeps its own observers, so observer state lives
 * in whichever one init created last.
 */
package com.lu.lulib.networkmanager;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.lu.lulib.networkmanager.core.NetWorkChangReceiver;
import com.lu.lulib.networkmanager.core.NetworkCallbackImpl;

public class NetworkManager {

    /**
     * volatile makes the double-checked locking in getInstance work; without it, another thread
     * could see a non-null reference to an instance that is not yet fully built.
     */
    private static  volatile NetworkManager instance;

    private NetWorkChangReceiver netWorkChangReceiver;

    private NetworkCallbackImpl networkCallback;

    /**
     * Context the receiver was registered on. Null means no receiver is registered, and
     * unregisterReceiver uses this to avoid unregistering twice.
     */
    private Context receiverContext;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private ConnectivityManager cmgr;

    private NetworkManager(){
    }

    public static NetworkManager getInstance() {
        // The first null test skips locking once the instance exists. The second, inside the lock,
        // stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (NetworkManager.class) {
                if (instance == null) {
                    instance = new NetworkManager();
                }
            }
        }
        return instance;
    }

    /**
     * Call this before any observer method; otherwise those methods throw RuntimeException. A
     * repeated call unregisters the old callback or receiver first. Observers added to the old one
     * are not carried over to the new one.
     */
    public void init(@NonNull Context context){
        if (context == null) return;
        //5.0之前用废弃的广播注册。5.0及以后用callback
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (networkCallback != null) {
                unregisterNetworkCallback(networkCallback);
                networkCallback = null;
            }
            networkCallback = new NetworkCallbackImpl();
            // The application context is taken, so the singleton does not hold on to an Activity
            // passed in. If the service lookup yields null, the callback is created but never
            // registered, so observers can be added yet receive nothing.
            cmgr = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cmgr != null) {
                cmgr.registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback);
            }
        } else {
            // On the first call the field and receiverContext are null, so this does nothing. On
            // later calls it unregisters the receiver created last time.
            unregisterReceiver(netWorkChangReceiver);
            netWorkChangReceiver = new NetWorkChangReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            receiverContext = context.getApplicationContext();
            receiverContext.registerReceiver(netWorkChangReceiver, filter);
        }


    }

    /**
     * Picks the listener by API level in the same way init does, so an object registered here is
     * notified by the listener init created.
     */
    public void registerObserver(Object register) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(networkCallback == null) {
                throw new RuntimeException("NetworkManager is not init");
            }
            networkCallback.registerObserver(register);
        } else {
            if (netWorkChangReceiver == null) {
                throw new RuntimeException("NetworkManager is not init");
            }
            netWorkChangReceiver.registerObserver(register);
        }
    }

    public void unRegisterObserver (Object register) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(networkCallback == null) {
                throw new RuntimeException("NetworkManager is not init");
            }
            networkCallback.unRegisterObserver(register);
        } else {
            if(netWorkChangReceiver == null) {
                throw new RuntimeException("NetworkManager is not init");
            }
            netWorkChangReceiver.unRegisterObserver(register);
        }
    }

    public void unRegisterAllObserver(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(networkCallback == null) {
                throw new RuntimeException("NetworkManager is not init");
            }
            networkCallback.unRegisterAllObserver();
        } else {
            if(netWorkChangReceiver == null) {
                throw new RuntimeException("NetworkManager is not init");
            }
            netWorkChangReceiver.unRegisterAllObserver();
        }
    }

    public void unregisterReceiver(NetWorkChangReceiver netWorkChangReceiver){
        // Acts only when the given receiver is the one this manager holds and it is still
        // registered. Clearing receiverContext turns a second call into a no-op instead of an
        // IllegalArgumentException from Context.unregisterReceiver.
        if (receiverContext != null && netWorkChangReceiver == this.netWorkChangReceiver) {
            receiverContext.unregisterReceiver(netWorkChangReceiver);
            receiverContext = null;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void unregisterNetworkCallback(ConnectivityManager.NetworkCallback networkCallback){
        // cmgr stays null until init runs on API 21 or later, so a call before that does nothing.
        if (cmgr != null) {
            cmgr.unregisterNetworkCallback(networkCallback);
        }
    }

}
