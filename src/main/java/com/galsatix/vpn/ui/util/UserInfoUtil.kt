package com.galsatix.vpn.ui.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object UserInfoUtil {
    /**
     * True when the active network goes through a VPN, ours or another app's.
     */
    fun isUsingVpn(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }
}
