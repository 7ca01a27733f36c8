package com.galsatix.vpn.ui.fragment

import com.jalderio.vpn.R
import com.opensource.svgaplayer.SVGAImageView

import kotlinx.coroutines.delay

internal suspend fun clickLinkAfterDelayTwo(fragment:LinkFragment) {
    delay(2000)
    val svgaLinkNew = fragment.requireView().findViewById<SVGAImageView>(R.id.svga_link)

    // Same steps as clickLinkAfterDelay: click the link after 2 s, then reset the id to 0.
    svgaLinkNew.performClick()
    fragment.priId = 0
}
