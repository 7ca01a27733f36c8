/*
 * Binds ShadowsocksVpnService, turns its binder into bgService and registers the caller's callback
 * on it. attachService stores the callback and binds unless already bound or binding. The
 * connection then links for death notice, sets bgService, registers and calls the
 * onServiceConnected hook. detachService undoes these: unregister, unbind, unlink, clear.
 * callbackRegistered keeps registerCallback and unregisterCallback from acting twice.
 */
package com.jalderio.svpn

import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import com.android.vending.billing.IShadowsocksService
import com.android.vending.billing.IShadowsocksServiceCallback

/**
 * Binds the VPN service for a screen: bgService is its binder while bound, and the screen's callback
 * is registered on it. A context of its own so VpnService.prepare can take it.
 */
abstract class ServiceBoundContext(base: Context) : ContextWrapper(base), IBinder.DeathRecipient {

    var bgService: IShadowsocksService? = null
    private var binder: IBinder? = null
    private var callback: IShadowsocksServiceCallback.Stub? = null
    private var callbackRegistered = false
    private var connection: ServiceConnection? = null

    open fun onServiceConnected() {}

    open fun onServiceDisconnected() {}

    override fun binderDied() {}

    fun attachService(callback: IShadowsocksServiceCallback.Stub) {
        this.callback = callback
        // When already bound or binding, only the stored callback changes; it is registered on the
        // next registerCallback once callbackRegistered is false.
        if (bgService != null || connection != null) return
        val conn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder) {
                binder = service
                try {
                    // Linking routes the service process's death to binderDied; a failure is only
                    // logged and the bind still completes.
                    service.linkToDeath(this@ServiceBoundContext, 0)
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
                bgService = IShadowsocksService.Stub.asInterface(service)
                // Registering here covers a callback passed before the bind completed.
                registerCallback()
                this@ServiceBoundContext.onServiceConnected()
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                // Runs before bgService is cleared, because unregisterCallback needs the service
                // to reach.
                unregisterCallback()
                bgService = null
                binder = null
                this@ServiceBoundContext.onServiceDisconnected()
            }
        }
        connection = conn
        bindService(Intent(this, ShadowsocksVpnService::class.java), conn, Context.BIND_AUTO_CREATE)
    }

    fun detachService() {
        unregisterCallback()
        callback = null
        connection?.let { unbindService(it) }
        connection = null
        // binder is set only once a connection arrives, so unlinking happens only when there was
        // one.
        binder?.unlinkToDeath(this, 0)
        binder = null
        bgService = null
    }

    fun registerCallback() {
        val service = bgService ?: return
        val cb = callback ?: return
        // The flag is set only after the remote call succeeds, so a failed registration is tried
        // again on the next call.
        if (callbackRegistered) return
        try {
            service.registerCallback(cb)
            callbackRegistered = true
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    fun unregisterCallback() {
        val service = bgService
        if (service != null && callback != null && callbackRegistered) {
            try {
                service.unregisterCallback(callback)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
        // Cleared even when there was no service or the remote call failed, so the next
        // registration starts afresh.
        callbackRegistered = false
    }
}
