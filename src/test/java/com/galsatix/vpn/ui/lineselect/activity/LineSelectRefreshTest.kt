/*
 * Checks the line screen's speed test and how it stores results. The refresh button and a released
 * pull both refetch lines and test them. Measured times are adjusted by line name, and unreachable
 * lines get 10000. Saved results are reused only when their count matches the line count. A failed
 * subscription fetch toasts and saves nothing.
 */
package com.galsatix.vpn.ui.lineselect.activity

import android.view.MotionEvent
import android.view.View
import com.galsatix.vpn.repository.LineRepository
import com.galsatix.vpn.ui.lineselect.LineTests
import com.jalderio.stub.ApiStubServer
import com.jalderio.vpn.R
import com.jalderio.vpn.util.PrefersUtil
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class LineSelectRefreshTest {
    private lateinit var stub: ApiStubServer

    @After
    fun stop() = stub.stop()

    /**
     * Maps each line's name to its elapsed value as the repository holds it now.
     */
    private fun elapsed() = LineRepository.getAllLines().associate { it.name to it.elapsed }

    @Test
    fun refreshFetchesTestsAndSavesEveryLine() {
        stub = LineTests.start(1, "美国 01" to 1, "日本 02" to 1)
        val activity = LineTests.open()
        // The third node is added after the first test, so three saved results can only come from
        // the refresh.
        stub.addNode("新加坡 03", "127.0.0.1", LineTests.node(), 1)
        activity.findViewById<View>(R.id.tv_refresh).performClick()
        LineTests.until { PrefersUtil.getList("is_cesusj").size == 3 }
        assertEquals("yes", PrefersUtil.getString("is_cesu"))
        val lines = LineRepository.getAllLines()
        // The saved list holds each line's elapsed value as a string, in the repository's line
        // order.
        assertEquals(lines.map { it.elapsed.toString() }, PrefersUtil.getList("is_cesusj"))
        assertEquals(lines.associate { it.name to "${it.elapsed}ms" }, LineTests.rows(activity))
        // All three lines are reachable here, so each value lies below the 10000 given to
        // unreachable lines.
        assertTrue(lines.all { it.elapsed in 1..9999 })
    }

    @Test
    fun pullReleasedRefreshesAsTheButtonDoes() {
        stub = LineTests.start(1, "美国 01" to 1)
        val activity = LineTests.open()
        stub.addNode("日本 02", "127.0.0.1", LineTests.node(), 1)
        val layout = activity.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        // Builds a drag down from y = 10 in 15 steps of 30 px, 16 ms apart, ending at y = 460,
        // then a release there, so the layout sees a 450 px pull.
        val x = layout.width / 2f
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10f, 0))
        for (i in 1..15) layout.dispatchTouchEvent(MotionEvent.obtain(0, i * 16L, MotionEvent.ACTION_MOVE, x, 10f + i * 30, 0))
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 256, MotionEvent.ACTION_UP, x, 460f, 0))
        // Waits for both lines to be tested and for the layout to return to its idle state.
        LineTests.until { PrefersUtil.getList("is_cesusj").size == 2 && layout.state == RefreshState.None }
        assertEquals(setOf("美国 01", "日本 02"), LineTests.rows(activity).keys)
    }

    @Test
    fun namesAdjustMeasuredTimesAndUnreachableGives10000() {
        stub = LineTests.start(1, "美国 01" to 1, "日本 02" to 1, "离线 03" to 1)
        LineTests.open()
        val elapsed = elapsed()
        // Loopback times vary, so only lower bounds per name are checked; the unreachable line
        // gets exactly 10000.
        assertTrue("${elapsed}", elapsed.getValue("美国 01") >= 31)
        assertTrue("${elapsed}", elapsed.getValue("日本 02") >= 26)
        assertEquals(10000L, elapsed.getValue("离线 03"))
    }

    @Test
    fun savedResultsAreReusedOnlyWhenCountMatches() {
        stub = LineTests.start(1, "香港 01" to 1, "日本 02" to 1)
        PrefersUtil.save("is_cesu", "yes")
        // Two saved values match two lines, so the screen takes them as the lines' times without
        // testing or showing a HUD.
        PrefersUtil.saveList("is_cesusj", arrayListOf("55", "66"))
        val reused = LineTests.open(false)
        assertEquals(mapOf("香港 01" to 55L, "日本 02" to 66L), elapsed())
        assertNull(reused.getMKProgressHUD())
        reused.finish()

        // One saved value for two lines does not match, so the screen tests again with a HUD and
        // saves two values.
        PrefersUtil.saveList("is_cesusj", arrayListOf("55"))
        val tested = LineTests.open()
        assertNotNull(tested.getMKProgressHUD())
        assertEquals(2, PrefersUtil.getList("is_cesusj").size)
    }

    @Test
    fun refusedSubscriptionToastsTooFrequent() {
        stub = LineTests.start(1, "香港 01" to 1)
        // The stub refuses the path of the saved V2ray_link, so the screen's subscription fetch
        // fails.
        stub.failPath(URI(PrefersUtil.getString("V2ray_link")).path)
        LineTests.open(false)
        LineTests.until { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("请求过于频繁,请稍后再试", ShadowToast.getTextOfLatestToast())
        // is_cesu is not set to yes, so no results count as saved.
        assertEquals("", PrefersUtil.getString("is_cesu"))
    }
}
