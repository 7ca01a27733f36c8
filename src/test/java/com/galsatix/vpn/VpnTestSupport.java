/*
 * Creates ShadowsocksVpnService under Robolectric and takes the binder its onBind returns for an
 * intent naming that service. It then registers the binder with the shadow application, so a later
 * bindService for the same intent receives it. The caller gets the binder wrapped as
 * IShadowsocksService, and tests call this in setup before building activities that bind.
 */
package com.galsatix.vpn;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.android.vending.billing.IShadowsocksService;
import com.jalderio.svpn.ShadowsocksVpnService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Does the host's part: hands the VPN service's binder to bindService. */
public class VpnTestSupport {
    public static IShadowsocksService bindVpnService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, ShadowsocksVpnService.class);
        IBinder binder = Robolectric.buildService(ShadowsocksVpnService.class, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, ShadowsocksVpnService.class), binder);
        return IShadowsocksService.Stub.asInterface(binder);
    }
}
