/*
 * Drives LinkFragment's switch animation under Robolectric and checks, by identity, which cached
 * SVGA clip the switch view shows. The test walks the link state from idle to connecting to
 * connected, queues animations, and fires loop repeats by hand. Clips queued while a loop runs
 * wait for the next repeat. A connecting clip clears the queue and shows at once.
 */
package com.galsatix.vpn.ui.fragment

import com.jalderio.vpn.R
import com.opensource.svgaplayer.SVGAImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LinkAnimationTest : LinkTestBase() {

    /**
     * The drawable now set on the switch view, compared with assertSame so a match proves the
     * cached drawable itself is shown.
     */
    private fun playing() = frag.requireView().findViewById<SVGAImageView>(R.id.svga_link).drawable

    /**
     * Looks a clip up by its asset path in the fragment's cache; a missing path gives null, which
     * would fail assertSame.
     */
    private fun clip(name: String) = frag.cachedSVGADrawables["svga/$name.svga"]

    @Test
    fun successAndConnectedWaitForTheLoopWhileIdleAndConnectingPlayAtOnce() {
        open()
        assertSame(clip("awaiting"), playing())
        frag.refreshLinkState(1)
        assertSame(clip("connecting"), playing())
        frag.refreshLinkState(2)
        // In state 2, SUCCESS queues two clip names, yet the running connecting loop keeps playing
        // until it repeats.
        frag.addAnimation(LinkFragment.SVGAAnimation.SUCCESS)
        assertEquals(listOf("successfully", "connected"), frag.animationList)
        assertSame(clip("connecting"), playing())
        // Stands in for the end of one loop pass, which starts the first queued clip.
        frag.onSVGARepeat()
        assertSame(clip("successfully"), playing())
        // 1100 ms of looper time lets successfully finish so connected follows; 2000 ms more shows
        // connected stays as the last clip.
        idle(1100)
        assertSame(clip("connected"), playing())
        idle(2000)
        assertSame(clip("connected"), playing())

        frag.addAnimation(LinkFragment.SVGAAnimation.SUCCESS)
        // Queuing CONNECTING after SUCCESS leaves the queue empty and shows connecting without
        // waiting for a repeat.
        frag.addAnimation(LinkFragment.SVGAAnimation.CONNECTING)
        assertEquals(emptyList<String>(), frag.animationList)
        assertSame(clip("connecting"), playing())
    }
}
