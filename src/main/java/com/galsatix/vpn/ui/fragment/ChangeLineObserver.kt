package com.galsatix.vpn.ui.fragment

import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.jalderio.vpn.R
import com.opensource.svgaplayer.SVGAImageView
import kotlinx.coroutines.launch

internal class ChangeLineObserver(private val fragment: LinkFragment) : Observer<Any?> {
    /**
     * A line was chosen: show it, and a running connection is stopped and made again on it.
     */
    override fun onChanged(o: Any?) {
        fragment.refreshCurLine()
        if (fragment.isRunning()) {
            fragment.requireView().findViewById<SVGAImageView>(R.id.svga_link).performClick()
            fragment.lifecycleScope.launch {
                clickLinkAfterDelay(fragment)
            }
        }
    }
}
