/*
 * Checks the line screen's auto-match button after the line speed test. When the current line is
 * an offline one, auto-match picks the reachable line and closes the screen. When the current line
 * is already the best, it toasts and stays open.
 */
package com.galsatix.vpn.ui.lineselect.activity

import android.view.View
import com.galsatix.vpn.repository.LineRepository
import com.galsatix.vpn.ui.lineselect.LineTests
import com.jalderio.stub.ApiStubServer
import com.jalderio.vpn.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LineSelectAutoMatchTest {
    /**
     * Each test assigns it from LineTests.start, and stop() shuts it down after the test.
     */
    private lateinit var stub: ApiStubServer

    @After
    fun stop() = stub.stop()

    @Test
    fun autoMatchSwitchesToTheBestLineAndCloses() {
        // A name starting with the offline prefix gets a closed port, so only the first line
        // answers the speed test.
        stub = LineTests.start(1, "香港 01" to 1, "离线 02" to 1)
        // The unreachable line is made current so auto-match has a better line to switch to.
        LineRepository.setCurLine(LineRepository.getAllLines().first { it.name == "离线 02" })
        val activity = LineTests.open()
        activity.findViewById<View>(R.id.tv_auto).performClick()
        // Finishing the activity is the sign auto-match has switched lines.
        LineTests.until { activity.isFinishing }
        assertEquals("香港 01", LineRepository.getCurLine().name)
    }

    @Test
    fun autoMatchKeepingTheCurrentLineSaysSo() {
        // With one reachable line, the current line is already the best match.
        stub = LineTests.start(1, "香港 01" to 1)
        val activity = LineTests.open()
        activity.findViewById<View>(R.id.tv_auto).performClick()
        LineTests.until { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("当前已选择最优线路!", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        assertEquals("香港 01", LineRepository.getCurLine().name)
    }
}
