/*
 * Drives MainActivity through a first run while AppDataLoader loads against the stub server. A
 * completed load must clear the first-run flag, set auto mode to 3 and show the notice. A load
 * that has not completed within 12 s must offer a retry box, and the retry starts the load again.
 */
package com.galsatix.vpn.ui.activity

import android.os.Looper
import android.widget.TextView
import com.galsatix.vpn.TestSupport
import com.galsatix.vpn.VpnTestSupport
import com.galsatix.vpn.ui.dialog.MsgBox2
import com.galsatix.vpn.utils.AppDataLoader
import com.jalderio.stub.ApiStubServer
import com.jalderio.vpn.R
import com.jalderio.vpn.util.PrefersUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** First run: MainActivity follows the data load. */
@RunWith(RobolectricTestRunner::class)
class MainLoadFollowTest {
    private lateinit var stub: ApiStubServer

    @Before
    fun setUp() {
        stub = TestSupport.startStub()
        VpnTestSupport.bindVpnService()
        // MsgBox2 keeps one shared box in a static field; emptying it means the test sees only
        // boxes that its own activity opens.
        MsgBox2::class.java.getDeclaredField("msgBox").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun tearDown() {
        TestSupport.destroyAll()
        stub.stop()
    }

    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun completeEndsFirstRunAndShowsNotice() {
        // The load starts before the activity exists, so MainActivity has to pick up a load that
        // is already under way.
        AppDataLoader.loadData(0)
        val main = TestSupport.setup(MainActivity::class.java).get()
        TestSupport.awaitLoad()
        assertEquals("0", PrefersUtil.getString("is_first"))
        assertEquals(3, PrefersUtil.getAutoMode())
        // No progress HUD may stay up once the load has ended.
        assertFalse(main.getMKProgressHUD()?.isShowing == true)
        assertTrue(main.noticeDialog!!.isShowing)
        // Going past 12 s brings no MsgBox2 retry box, because the load completed.
        advance(13)
        assertTrue(ShadowDialog.getLatestDialog() !is MsgBox2)
    }

    @Test
    fun noCompleteIn12sOffersRetryThatReloads() {
        // With /api/config failing the load never completes; awaitLoad still returns once it
        // reaches another final state.
        stub.failPath("/api/config")
        AppDataLoader.loadData(0)
        val main = TestSupport.setup(MainActivity::class.java).get()
        TestSupport.awaitLoad()
        assertFalse(main.getMKProgressHUD()?.isShowing == true)
        // At 11 s there is still no box; one more second brings the retry box.
        advance(11)
        assertTrue(ShadowDialog.getLatestDialog() !is MsgBox2)
        advance(1)
        val box = ShadowDialog.getLatestDialog() as MsgBox2
        assertEquals("重试", box.findViewById<TextView>(R.id.tv_btn_sure).text.toString())
        // is_first is not set to "0", so a failed first run is not marked done.
        assertEquals("", PrefersUtil.getString("is_first"))

        stub.failPath("/api/config", false)
        // The failure is cleared before the retry button is pressed, so this load completes, the
        // first run is marked done and the notice shows.
        box.findViewById<TextView>(R.id.tv_btn_sure).performClick()
        TestSupport.awaitLoad()
        assertEquals("0", PrefersUtil.getString("is_first"))
        assertTrue(main.noticeDialog!!.isShowing)
    }
}
