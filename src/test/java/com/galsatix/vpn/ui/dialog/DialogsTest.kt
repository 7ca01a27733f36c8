/*
 * Exercises the app's dialogs on a NavigationActivity host; each button must call the matching
 * listener method and close its dialog. calls records listener events in order so tests can
 * compare whole sequences. MsgBox2 keeps one shared instance, which its close icon and its sure
 * and lianxi buttons drop. The last test runs a first run end to end against a stub server: the
 * notice, then a red-packet dialog.
 */
package com.galsatix.vpn.ui.dialog

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.galsatix.vpn.TestSupport
import com.galsatix.vpn.VpnTestSupport
import com.galsatix.vpn.ui.activity.MainActivity
import com.galsatix.vpn.ui.activity.NavigationActivity
import com.galsatix.vpn.ui.util.Utils
import com.galsatix.vpn.utils.AppDataLoader
import com.jalderio.vpn.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DialogsTest {
    private val calls = ArrayList<String>()
    /**
     * Built on first use, so a test that never touches act builds no activity; setup registers it
     * for destroyAll.
     */
    private val act: Activity by lazy { TestSupport.setup(NavigationActivity::class.java).get() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun click(d: android.app.Dialog, id: Int) = d.findViewById<View>(id).performClick()
    private fun text(d: android.app.Dialog, id: Int) = d.findViewById<TextView>(id).text.toString()

    private val box = object : OnMsgBoxListener {
        override fun onSureClick() { calls.add("sure") }
        override fun onCancelClick() { calls.add("cancel") }
    }
    private val box2 = object : OnMsgBoxListener2 {
        override fun onSureClick() { calls.add("sure") }
        override fun onLianxiClick() { calls.add("lianxi") }
        override fun onCancelClick() { calls.add("cancel") }
    }

    /**
     * Ends every activity the test started, including MainActivity in the last test.
     */
    @After
    fun tearDown() = TestSupport.destroyAll()

    @Test
    fun msgBoxButtonsCallListenerThenClose() {
        val a = MsgBox.start(act).setTitle("提示").setListener_2(box)
        assertEquals("提示", text(a, R.id.tv_title))
        // Sure calls onSureClick and the close icon calls onCancelClick; both close their box.
        click(a, R.id.tv_btn_sure)
        val b = MsgBox.start(act).setListener_2(box)
        click(b, R.id.iv_dialog_close)
        assertEquals(listOf("sure", "cancel"), calls)
        assertFalse(a.isShowing || b.isShowing)
    }

    @Test
    fun msgBox2IsSharedUntilSureOrLianxiClearsIt() {
        // A box another test left behind is cleared first.
        click(MsgBox2.start(act).setListener_2(box2), R.id.tv_btn_sure)
        calls.clear()

        val a = MsgBox2.start(act).setContent("网络连接异常中断").setListener_2(box2)
        // While a box is open, start returns that same instance instead of building a new one.
        assertSame(a, MsgBox2.start(act))
        click(a, R.id.iv_dialog_close)
        assertFalse(a.isShowing)
        assertEquals(listOf("cancel"), calls)

        // the close icon drops the instance too, so a later screen gets a box of its own
        val b = MsgBox2.start(act).hideContactButton().setListener_2(box2)
        // After the close icon, the next start builds a fresh box.
        assertNotSame(a, b)
        // hideContactButton hides tv_btn_sure2, the button wired to onLianxiClick; a click on it
        // still reaches the listener.
        assertEquals(View.GONE, b.findViewById<View>(R.id.tv_btn_sure2).visibility)
        click(b, R.id.tv_btn_sure2)
        val c = MsgBox2.start(act).setListener_2(box2)
        // The lianxi button drops the instance too, so c is new again.
        assertNotSame(b, c)
        click(c, R.id.tv_btn_sure)
        assertEquals(listOf("cancel", "lianxi", "sure"), calls)
    }

    @Test
    fun lineChangeOkCallsListenerAndCloses() {
        val d = LineChangeDialog(act)
        d.show()
        // The listener is set after show; at the click it runs while the dialog is still showing,
        // and the dialog closes afterwards.
        d.setOnLineChangeListener(object : LineChangeDialog.OnLineChangeListener {
            override fun onLineChangeConfirmed() { calls.add("ok " + d.isShowing) }
        })
        click(d, R.id.tv_line_change_ok)
        assertEquals(listOf("ok true"), calls)
        assertFalse(d.isShowing)
    }

    @Test
    fun progressFillsThenClosesAndCallsOnCloseOnce() {
        // After 2.5 s the bar stands at 50, the value passed in, and the dialog is still up. 5 s
        // later it has closed, and onClose ran once.
        val d = ProgressDialog.start(act, "提示", "初次连接需要加载配置列表", 50)
            .setListener_2(object : ProgressDialog.ProgressListener {
                override fun onClose() { calls.add("close") }
            })
        assertEquals("初次连接需要加载配置列表", text(d, R.id.tv_progress_content))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        assertTrue(d.isShowing)
        assertEquals(50, d.findViewById<ProgressBar>(R.id.pb_progress_dialog).progress)
        assertTrue(calls.isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertFalse(d.isShowing)
        assertEquals(listOf("close"), calls)
    }

    @Test
    fun vipTimeOutShowsTextsAndButtonCloses() {
        // Title and content land in their own text views, and the sure button closes the dialog.
        val d = VipTimeOutDialog.start(act, "会员到期提示", "会员已到期")
        assertEquals("会员到期提示", text(d, R.id.tv_vip_time_out_title))
        assertEquals("会员已到期", text(d, R.id.tv_vip_time_out_content))
        click(d, R.id.tv_vip_time_out_sure)
        assertFalse(d.isShowing)
    }

    /** First run: MainActivity follows the load, shows the notice; closing it asks for red packets. */
    @Test
    fun firstRunNoticeThenRedPacketDialog() {
        // This test starts its own stub; finally ends the activities and stops the server even
        // when an assertion fails.
        val server = TestSupport.startStub()
        try {
            VpnTestSupport.bindVpnService()
            server.setNotice("<b>维护</b>通知")
            // A red packet of 5 is queued under this device's unique id, so closing the notice
            // finds one.
            server.addRedPacket(Utils.getUniqueId(act), 5)
            val main = TestSupport.setup(MainActivity::class.java).get()
            // The load starts after MainActivity is set up, and the activity follows it to the
            // notice.
            AppDataLoader.loadData(0)
            TestSupport.waitFor { main.noticeDialog?.isShowing == true }
            val notice = main.noticeDialog!!
            // The shown text has the HTML tags removed.
            assertEquals("维护通知", text(notice, R.id.tv_notice_dialog_content))
            click(notice, R.id.tv_btn_left)
            assertFalse(notice.isShowing)
            // The red-packet dialog appears only after the notice closes, once the check has
            // answered.
            TestSupport.waitFor { ShadowDialog.getLatestDialog() is TuiGuangGetDialog }
            val packet = ShadowDialog.getLatestDialog()
            assertTrue(packet.isShowing)
            // The packet dialog's sure button closes it.
            click(packet, R.id.tv_tui_guang_sure)
            assertFalse(packet.isShowing)
        } finally {
            TestSupport.destroyAll()
            server.stop()
        }
    }
}
