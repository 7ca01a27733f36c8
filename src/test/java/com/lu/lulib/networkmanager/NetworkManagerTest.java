/*
 * Checks that NetworkManager and NetWorkChangReceiver call the methods annotated with Network on
 * registered observers, passing the current NetType. Watcher records each call as a tag plus the
 * NetType, with methods for several filters and one that takes a String. PrivateWatcher has a
 * private annotated method, and BadWatcher has a non-void one. The first test drives, by hand, the
 * ConnectivityManager callback that init registers. The second feeds connectivity broadcasts
 * straight to the receiver. caps and info build the platform objects, and sorted removes any
 * dependence on the order of reflective calls.
 */
package com.lu.lulib.networkmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;

import com.lu.lulib.networkmanager.annotation.Network;
import com.lu.lulib.networkmanager.core.NetWorkChangReceiver;
import com.lu.lulib.networkmanager.type.NetType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {

    /**
     * The asserts show that only any, wifi and cell ever run. The method filtered on NONE and the
     * one taking a String are never called, not even on NONE.
     */
    public static class Watcher {
        public final List<String> calls = new ArrayList<>();

        @Network
        public void any(NetType t) {
            calls.add("auto:" + t);
        }

        @Network(netType = NetType.WIFI)
        public void wifi(NetType t) {
            calls.add("wifi:" + t);
        }

        @Network(netType = NetType.CMWAP)
        public void cell(Object t) {
            calls.add("cmwap:" + t);
        }

        @Network(netType = NetType.NONE)
        public void never(NetType t) {
            calls.add("none:" + t);
        }

        @Network
        public void wrongParam(String s) {
            calls.add("string");
        }
    }

    public static class PrivateWatcher {
        final List<String> calls = new ArrayList<>();

        /**
         * Called although it is private, once per change and in order.
         */
        @Network
        private void hidden(NetType t) {
            calls.add("private:" + t);
        }
    }

    public static class BadWatcher {
        /**
         * Registering this class throws a RuntimeException, because the annotated method returns
         * int.
         */
        @Network
        public int notVoid(NetType t) {
            return 0;
        }
    }

    /**
     * Sets one transport type, and adds VALIDATED only when asked. Without VALIDATED the callback
     * reports nothing.
     */
    private static NetworkCapabilities caps(int transport, boolean validated) {
        NetworkCapabilities c = ShadowNetworkCapabilities.newInstance();
        shadowOf(c).addTransportType(transport);
        if (validated) {
            shadowOf(c).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        return c;
    }

    private static Intent info(int type, NetworkInfo.State state) {
        // The DetailedState is looked up by the State's name, which matches for CONNECTED and
        // DISCONNECTED. The subtype is 0 and the network is marked available.
        return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()), type, 0, true, state));
    }

    /**
     * Sorts a copy, since reflection gives no fixed method order, then clears the original so the
     * next check sees only new calls.
     */
    private static List<String> sorted(List<String> calls) {
        List<String> copy = new ArrayList<>(calls);
        java.util.Collections.sort(copy);
        calls.clear();
        return copy;
    }

    @Test
    public void callbackCallsAnnotatedMethodsByNetTypeUntilUnregistered() {
        Context context = RuntimeEnvironment.getApplication();
        NetworkManager.getInstance().init(context);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // init registers exactly one network callback, which the test then invokes directly.
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        Watcher w = new Watcher();
        NetworkManager.getInstance().registerObserver(w);
        PrivateWatcher p = new PrivateWatcher();
        NetworkManager.getInstance().registerObserver(p);
        android.net.Network net = ShadowNetwork.newInstance(1);

        callback.onAvailable(net);
        callback.onCapabilitiesChanged(net, caps(NetworkCapabilities.TRANSPORT_WIFI, false));
        assertTrue(w.calls.isEmpty());
        callback.onCapabilitiesChanged(net, caps(NetworkCapabilities.TRANSPORT_WIFI, true));
        assertEquals(Arrays.asList("auto:WIFI", "wifi:WIFI"), sorted(w.calls));
        // Cellular maps to CMWAP on this path, so the cmwap method runs. Ethernet maps to CMNET,
        // which only the unfiltered method accepts.
        callback.onCapabilitiesChanged(net, caps(NetworkCapabilities.TRANSPORT_CELLULAR, true));
        assertEquals(Arrays.asList("auto:CMWAP", "cmwap:CMWAP"), sorted(w.calls));
        callback.onCapabilitiesChanged(net, caps(NetworkCapabilities.TRANSPORT_ETHERNET, true));
        assertEquals(Arrays.asList("auto:CMNET"), sorted(w.calls));
        callback.onLost(net);
        // Losing the network passes NONE to the unfiltered method and to the WIFI and CMWAP ones,
        // but not to the method filtered on NONE.
        assertEquals(Arrays.asList("auto:NONE", "cmwap:NONE", "wifi:NONE"), sorted(w.calls));
        assertEquals(Arrays.asList("private:WIFI", "private:CMWAP", "private:CMNET", "private:NONE"), p.calls);

        NetworkManager.getInstance().unRegisterObserver(w);
        callback.onLost(net);
        // After w is unregistered, a further loss reaches only p.
        assertTrue(w.calls.isEmpty());

        try {
            NetworkManager.getInstance().registerObserver(new BadWatcher());
            fail();
        } catch (RuntimeException expected) {
        }

        NetworkManager.getInstance().init(context); // a second init replaces the callback
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        // Removing all observers also unregisters the callback from ConnectivityManager.
        NetworkManager.getInstance().unRegisterAllObserver();
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
        NetworkManager.getInstance().unRegisterObserver(w); // an observer's own teardown, afterwards
    }

    @Test
    public void receiverMapsBroadcastsToNetType() {
        NetWorkChangReceiver receiver = new NetWorkChangReceiver();
        Watcher w = new Watcher();
        receiver.registerObserver(w);
        Context context = RuntimeEnvironment.getApplication();
        // Through broadcasts, a connected mobile network maps to CMNET, not the CMWAP that the
        // callback path gives for cellular.
        receiver.onReceive(context, info(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED));
        assertEquals(Arrays.asList("auto:CMNET"), sorted(w.calls));
        receiver.onReceive(context, info(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED));
        assertEquals(Arrays.asList("auto:WIFI", "wifi:WIFI"), sorted(w.calls));
        Intent intent = info(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
        receiver.onReceive(context, intent);
        // A disconnected broadcast gives NONE to the same three methods as a lost network does on
        // the callback path.
        assertEquals(Arrays.asList("auto:NONE", "cmwap:NONE", "wifi:NONE"), sorted(w.calls));
        receiver.unRegisterAllObserver();
        receiver.onReceive(context, intent);
        // After unRegisterAllObserver the same broadcast reaches nobody, and unregistering w
        // afterwards does not throw.
        assertTrue(w.calls.isEmpty());
        receiver.unRegisterObserver(w);
    }
}
