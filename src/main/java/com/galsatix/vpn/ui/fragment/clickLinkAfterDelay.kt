/*
 * Waits two seconds, then simulates a tap on the link animation view and resets the fragment's
 * linkReady flag to 0.
 */
package com.galsatix.vpn.ui.fragment

import com.jalderio.vpn.R
import com.opensource.svgaplayer.SVGAImageView

import kotlinx.coroutines.delay

internal suspend fun clickLinkAfterDelay(fragment:LinkFragment) {
    delay(2000)
    val svgaLink = fragment.requireView().findViewById<SVGAImageView>(R.id.svga_link)
    svgaLink.performClick()
    fragment.linkReady = 0
}
