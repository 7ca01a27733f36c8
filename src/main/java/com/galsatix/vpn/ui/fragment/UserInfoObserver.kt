/*
 * Reacts to a user-info flag by reloading the stored user info, refreshing the fragment's UI and
 * requesting the subscription links in a coroutine.
 */
package com.galsatix.vpn.ui.fragment

import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope

import com.jalderio.vpn.util.PrefersUtil

import kotlinx.coroutines.launch

internal class UserInfoObserver(private val fragment: LinkFragment) : Observer<Boolean?> {
    override fun onChanged(b: Boolean?) {
        // A null value throws here.
        if (b!!) {
            fragment.userInfoMo = PrefersUtil.getUserInfo()
            fragment.refreshUserUI(fragment.userInfoMo)
            fragment.lifecycleScope.launch {
                fragment.requestLinks(fragment.userInfoMo?.getSubLink()!!.ssr)
            }
        }
    }
}
