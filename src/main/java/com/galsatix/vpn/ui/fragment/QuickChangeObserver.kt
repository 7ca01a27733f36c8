package com.galsatix.vpn.ui.fragment

import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.jalderio.vpn.R
import com.opensource.svgaplayer.SVGAImageView
import kotlinx.coroutines.launch

internal class QuickChangeObserver(private val fragment: LinkFragment) : Observer<Boolean?> {
    /**
     * AllQukDialog has saved the new mode: show it, and a running connection is stopped and made
     * again so the new route takes effect.
     */
    override fun onChanged(b: Boolean?) {
        fragment.refreshAutoMode()
        if (fragment.isRunning()) {
            fragment.requireView().findViewById<SVGAImageView>(R.id.svga_link).performClick()
            fragment.lifecycleScope.launch {
                clickLinkAfterDelay(fragment)
            }
        }
    }
}
