/*
 * Binder callback for the Shadowsocks service that logs each state change at error level and
 * ignores traffic updates.
 */
package com.galsatix.vpn.ui.fragment

import android.util.Log

import com.android.vending.billing.IShadowsocksServiceCallback

class LinkServiceCallback : IShadowsocksServiceCallback.Stub() {

    override fun stateChanged(state: Int, profileName: String?, msg: String?) {
        Log.e("准备中", "stateChanged: $state")

    }

    override fun trafficUpdated(txRate: Long, rxRate: Long, txTotal: Long, rxTotal: Long) {
    }
}
