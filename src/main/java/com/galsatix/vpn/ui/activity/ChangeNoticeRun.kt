/*
 * Runs checkNotice() only when "is_notice" holds 0 or a time from another calendar day, then
 * stores now.
 */
package com.galsatix.vpn.ui.activity

import com.jalderio.vpn.util.PrefersUtil

fun MainActivity.changeNoticeRun() {
    val dateNotice = PrefersUtil.getLong("is_notice", 0L)
    val currentTimeMillis = System.currentTimeMillis()
    if (isNewDay(dateNotice, currentTimeMillis)) {
        PrefersUtil.save("is_notice", currentTimeMillis)
        checkNotice()
    }
}
