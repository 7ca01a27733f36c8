package com.jalderio.svpn;

import android.app.Application;
import android.content.Intent;

import com.blankj.utilcode.util.Utils;
import com.jalderio.svpn.database.ProfileManager;
import com.jalderio.vpn.util.PrefersUtil;

public class ShadowsocksApplication extends Application {
    private static final String PROFILE_ID = "profileId";

    public static ShadowsocksApplication apps;

    public ProfileManager profileManager;

    @Override
    public void onCreate() {
        super.onCreate();
        apps = this;
        Utils.init(this);
        profileManager = new ProfileManager(this);
    }

    /**
     * The profile the VPN service uses; 0 until one is chosen.
     */
    public int profileId() {
        return PrefersUtil.getInt(PROFILE_ID, 0);
    }

    public void switchProfile(int id) {
        PrefersUtil.save(PROFILE_ID, id);
    }

    /**
     * Stops the tunnel that a dead service connection may have left running.
     */
    public void crashRecovery() {
        stopService(new Intent(this, ShadowsocksVpnService.class));
    }

    /**
     * The remote-config container belongs to a service that is not part of this build: nothing to refresh.
     */
    public void refreshContainerHolder() {
    }
}
