/*
 * Drives the loading overlay from AppDataLoader states: Error, Complete and both update states
 * hide it, and any other state, null included, shows it unless it is already showing.
 */
package com.galsatix.vpn.ui.activity

import android.util.Log
import com.jalderio.vpn.util.PrefersUtil
import com.galsatix.vpn.utils.AppDataLoader
import com.galsatix.vpn.utils.LoadState

fun MainActivity.changeNoticeState(state: LoadState<*>?) {
    Log.e("MainActivity", state.toString())
    if (state == LoadState.Error || state == LoadState.Complete || state == LoadState.StrongerUpdate
        || state == LoadState.FeeblenessUpdate
    ) {
        hideLoading()

        if (state == LoadState.StrongerUpdate || state == LoadState.FeeblenessUpdate) {

        } else if (state == LoadState.Complete) {
            // Storing is_first "0" sends later changeNotice() calls down the non-first branch, and
            // isFirstLoadDone stops the 12 s retry dialog.
            if (AppDataLoader.adState.value.isEmpty()) {
                PrefersUtil.save("is_first", "0")
                PrefersUtil.setAutoMode(3)
                checkNotice()
                isFirstLoadDone = true
            }
        } else if (state == LoadState.Error) {
        }
    } else if (getMKProgressHUD() == null || !getMKProgressHUD()!!.isShowing) {
        showLoading()
    }
}
