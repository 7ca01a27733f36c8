package com.galsatix.vpn.ui.activity

import android.util.Log
import com.jalderio.vpn.util.PrefersUtil
import com.galsatix.vpn.utils.AppDataLoader
import com.galsatix.vpn.utils.LoadState

/**
 * Error, Complete and both update states hide the loading indicator. Any other state shows it
 * unless it is already showing.
 */
fun MainActivity.changeNoticeState(it: LoadState<*>?) {
    Log.e("MainActivity", it.toString())
    if (it == LoadState.Error || it == LoadState.Complete || it == LoadState.StrongerUpdate
        || it == LoadState.FeeblenessUpdate
    ) {
        hideLoading()

        if (it == LoadState.StrongerUpdate || it == LoadState.FeeblenessUpdate) {

        } else if (it == LoadState.Complete) {
            // Only a Complete with an empty adState marks first launch done, stops the 12 s retry
            // prompt and shows the notice.
            if ((AppDataLoader.adState.value as String).isEmpty()) {
                PrefersUtil.save("is_first", "0")
                PrefersUtil.setAutoMode(3)
                checkNotice()
                ischangre = true
            }
        } else if (it == LoadState.Error) {
        }
    } else if (getMKProgressHUD() == null || !getMKProgressHUD()!!.isShowing) {
        showLoading()
    }
}
