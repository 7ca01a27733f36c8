package com.galsatix.vpn.ui.fragment

import android.util.Log

import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope

import com.jalderio.vpn.R
import com.opensource.svgaplayer.SVGAImageView
import com.galsatix.vpn.ui.util.XfToast

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class LinkFixObserver(private val fragment: LinkFragment) : Observer<Int?> {
    /**
     * Any emitted value, null included, counts as a finished fix.
     */
    override fun onChanged(integer: Int?) {
        fragment.hideLoading()
        XfToast.showCustomToast(fragment.requireContext(), "修复成功")
        // The click is delayed by 1000 ms on the view's lifecycleScope, so it is dropped if the
        // view is destroyed first.
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            delay(1000)
            val svgaLink = fragment.requireView().findViewById<SVGAImageView>(R.id.svga_link)
            svgaLink.performClick()
        }
        Log.d("Shadowsocks", "onCreate: $integer")
    }
}
