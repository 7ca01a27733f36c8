/*
 * Stand-in: the SSR VPN tunnel service. The real one runs native ss-local and tun2socks over a TUN
 * device, which are not here; this one keeps the service's states and tells its callbacks.
 */
package com.jalderio.svpn;

import android.content.Intent;
import android.net.VpnService;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.android.vending.billing.IShadowsocksService;
import com.android.vending.billing.IShadowsocksServiceCallback;
import com.jalderio.svpn.database.Profile;

/**
 * Unlike the service it imitates, use() reports connecting and then connected within the same call
 * and never sets up a tunnel, so a connected state here carries no traffic.
 */
public class ShadowsocksVpnService extends VpnService {
    // 1 connecting, 2 connected, 3 stopping, 4 stopped
    private int state = 4;
    private final RemoteCallbackList<IShadowsocksServiceCallback> callbacks = new RemoteCallbackList<>();

    private final IShadowsocksService.Stub binder = new IShadowsocksService.Stub() {
        @Override
        public int getState() {
            return state;
        }

        /**
         * A known profile id connects (1, then 2); -1 stops (4); an unknown id stays stopped.
         */
        @Override
        public void use(int profileId) {
            if (profileId < 0) {
                changeState(4, null, null);
                return;
            }
            Profile profile = ShadowsocksApplication.apps.profileManager.getProfile(profileId);
            if (profile == null) {
                changeState(4, null, "no profile " + profileId);
                return;
            }
            changeState(1, profile.name, null);
            changeState(2, profile.name, profile.host + ":" + profile.remotePort + " " + profile.route);
        }

        @Override
        public void registerCallback(IShadowsocksServiceCallback cb) {
            if (cb != null) callbacks.register(cb);
        }

        @Override
        public void unregisterCallback(IShadowsocksServiceCallback cb) {
            if (cb != null) callbacks.unregister(cb);
        }
    };

    private synchronized void changeState(int newState, String profileName, String msg) {
        state = newState;
        int n = callbacks.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                callbacks.getBroadcastItem(i).stateChanged(newState, profileName, msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        callbacks.finishBroadcast();
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (SERVICE_INTERFACE.equals(intent.getAction())) return super.onBind(intent);
        return binder;
    }

    @Override
    public void onDestroy() {
        if (state != 4) changeState(4, null, null);
        callbacks.kill();
        super.onDestroy();
    }
}
