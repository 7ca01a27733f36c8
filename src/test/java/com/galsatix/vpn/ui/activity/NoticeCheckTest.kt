/*
 * Checks that MainActivity, on a run after the first, fetches the notice from the stub server,
 * saves it, and shows a changed notice just once that day. Closing the notice leads to a
 * red-packet check. isNewDay is tested on its own to show it compares calendar days, not 24-hour
 * spans. Setup completes a load and then marks the first run done.
 */
package com.galsatix.vpn.ui.activity

import android.widget.TextView
import com.galsatix.vpn.TestSupport
import com.galsatix.vpn.VpnTestSupport
import com.galsatix.vpn.ui.dialog.TuiGuangGetDialog
import com.galsatix.vpn.utils.AppDataLoader
import com.jalderio.stub.ApiStubServer
import com.jalderio.vpn.R
import com.jalderio.vpn.util.PrefersUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.util.Calendar

/** Later runs: MainActivity fetches the notice and shows it once a calendar day. */
@RunWith(RobolectricTestRunner::class)
class NoticeCheckTest {
    private lateinit var stub: ApiStubServer

    @Before
    fun setUp() {
        stub = TestSupport.startStub()
        VpnTestSupport.bindVpnService()
        // A completed load comes before each test, so MainActivity starts with the loaded data in
        // place.
        AppDataLoader.loadData(0)
        TestSupport.awaitLoad()
        PrefersUtil.save("is_first", "0")
    }

    @After
    fun tearDown() {
        TestSupport.destroyAll()
        stub.stop()
    }

    /**
     * Counts the successful notice fetches that MainActivity has logged.
     */
    private fun fetched() = ShadowLog.getLogsForTag("MainActivity").count { it.msg.startsWith("getNotice->success") }

    @Test
    fun changedNoticeShowsOnceThatDay() {
        // is_notice is set to now, so the day is not new; only a changed notice can bring the
        // dialog up.
        PrefersUtil.save("is_notice", System.currentTimeMillis())
        PrefersUtil.remove("notice") // none stored yet: the fetched one is still saved
        stub.setNotice("<b>新</b>公告")
        val main = TestSupport.setup(MainActivity::class.java).get()
        TestSupport.waitFor { main.noticeDialog?.isShowing == true }
        val dialog = main.noticeDialog!!
        // The dialog renders the HTML, so the tags drop out, while the saved notice keeps the raw
        // HTML.
        assertEquals("新公告", dialog.findViewById<TextView>(R.id.tv_notice_dialog_content).text.toString())
        assertEquals("<b>新</b>公告", PrefersUtil.getNotice().content)
        // After the notice is shown, is_notice still falls on today.
        assertFalse(main.isNewDay(PrefersUtil.getLong("is_notice", 0L), System.currentTimeMillis()))

        // closing asks for red packets; an empty list shows nothing
        dialog.findViewById<TextView>(R.id.tv_btn_left).performClick()
        // Closing must lead to the red-packet check, seen by its log tag; the stub has no packets
        // for this device.
        TestSupport.waitFor { ShadowLog.getLogsForTag("checkTuiGuangRedPackage").isNotEmpty() }
        assertTrue(ShadowDialog.getLatestDialog() !is TuiGuangGetDialog)

        // the same notice again that day is fetched but not shown
        val again = TestSupport.setup(MainActivity::class.java).get()
        // A second activity fetches again, making two successful fetches. The notice is unchanged
        // and was already shown today, so noticeDialog stays null.
        TestSupport.waitFor { fetched() == 2 }
        assertNull(again.noticeDialog)
    }

    @Test
    fun newDayIsACalendarDayNotADaysTime() {
        // Built but not created, since isNewDay needs no lifecycle.
        val main = Robolectric.buildActivity(MainActivity::class.java).get()
        // day is 23:59 local time, one minute before midnight.
        val day = Calendar.getInstance().apply { set(2024, 0, 1, 23, 59) }.timeInMillis
        // A last time of 0 counts as a new day.
        assertTrue(main.isNewDay(0L, day))
        // Two minutes later is past midnight: a new calendar day, though far less than 24 h has
        // passed.
        assertTrue(main.isNewDay(day, day + 2 * 60_000))
        // 15 h earlier is 08:59 on the same day, so it is not new.
        assertFalse(main.isNewDay(day - 15 * 3_600_000, day))
    }
}
