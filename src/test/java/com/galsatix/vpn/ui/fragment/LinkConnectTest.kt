/*
 * Runs the link switch end to end against the stub server and a bound VPN service. One test covers
 * consent, connecting, the server reports and disconnecting. Others cover an expired member, a
 * failed check code and a network failure that offers reconnect, a reconnect while the server is
 * down, and the report timer's stop rule. The tests read VPN state through vpn.state and through
 * the states list that LinkTestBase's callback fills.
 */
package com.galsatix.vpn.ui.fragment

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import com.galsatix.vpn.TestSupport
import com.galsatix.vpn.ui.activity.MainActivity
import com.galsatix.vpn.repository.LineRepository
import com.galsatix.vpn.ui.dialog.MsgBox2
import com.galsatix.vpn.ui.dialog.ProgressDialog
import com.galsatix.vpn.ui.dialog.VipTimeOutDialog
import com.galsatix.vpn.utils.AppDataLoader
import com.galsatix.vpn.utils.LoadState
import com.jalderio.vpn.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LinkConnectTest : LinkTestBase() {

    @Test
    fun freeMemberConnectsAfterFirstLoadAndConsentThenDisconnects() {
        open()
        // The first tap shows a ProgressDialog, then asks the system for VPN consent through a
        // start-for-result intent.
        tap(R.id.svga_link)
        waitFor { ShadowDialog.getLatestDialog() is ProgressDialog }
        waitFor { shadowOf(act).peekNextStartedActivityForResult() != null }
        val consent = shadowOf(act).nextStartedActivityForResult.intent
        // While consent is pending the service stays in state 4 and the fragment does not count as
        // running.
        assertEquals(4, vpn.state)
        assertFalse(frag.isRunning()) // not connected while consent is pending
        // Granting consent with RESULT_OK lets the service go to state 2, the state connect() in
        // the base also waits for.
        shadowOf(act).receiveResult(consent, Activity.RESULT_OK, Intent())
        waitFor { vpn.state == 2 }
        // The callback records each change as state and profile name, so two entries show the
        // line's name at each of the two steps.
        assertEquals(listOf("1 香港 01", "2 香港 01"), states)
        // With the default mode the profile's route is all; LinkModeLineTest sees a different
        // route after a mode change.
        assertEquals("all", profile()!!.route)
        // All three reports are sent asynchronously, so the test polls the stub's counters.
        waitFor { server.reportCount("nodeStart") == 1 && server.reportCount("nodeSuccess") == 1 && server.reportCount("checkUse") == 1 }
        // a link tab built anew while connected shows the service's state
        val again = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        assertTrue((again.get().supportFragmentManager.findFragmentByTag(LinkFragment::class.java.name) as LinkFragment).isRunning())
        again.pause().stop().destroy()

        // A second tap on the switch disconnects: the service returns to state 4 and a nodeEnd
        // report follows.
        tap(R.id.svga_link)
        assertEquals(4, vpn.state)
        assertFalse(frag.isRunning())
        waitFor { server.reportCount("nodeEnd") == 1 }
    }

    @Test
    fun expiredMemberGetsTheExpiryDialogAndNothingStarts() {
        // Before the data load, the stub gives this device level 1 with an expiry one minute in
        // the past.
        open { server.setUser(device, 1, System.currentTimeMillis() - 60_000) }
        assertEquals("6天后赠送免费时长", text(R.id.tv_line_time))
        assertEquals("会员已到期", text(R.id.tv_vip_type))
        tap(R.id.svga_link)
        waitFor { ShadowDialog.getLatestDialog() is VipTimeOutDialog }
        val content = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_vip_time_out_content).text
        // The dialog text begins with the user's class_expire string, read from the fragment,
        // after its leading spaces.
        assertTrue(content.startsWith("    会员已于" + frag.userInfoMo!!.class_expire + "到期"))
        // Three seconds of looper time show that no consent request, state change or connection
        // follows the dialog.
        idle(3000)
        assertNull(shadowOf(act).peekNextStartedActivityForResult())
        assertTrue(states.isEmpty())
        assertFalse(frag.isRunning())
    }

    @Test
    fun failedCodeOffersExitAndNetworkErrorOffersReconnect() {
        open()
        // A node id of 999 makes the check end in the MsgBox2 with the unknown-error text and an
        // exit button.
        LineRepository.getCurLine().node_id = 999
        tap(R.id.svga_link)
        waitFor { ShadowDialog.getLatestDialog() is MsgBox2 }
        val box = ShadowDialog.getLatestDialog()
        assertEquals("发生未知错误，请重新启动软件", box.findViewById<TextView>(R.id.tv_dialog_content).text)
        assertEquals("立即退出", box.findViewById<TextView>(R.id.tv_btn_sure).text)
        assertFalse(frag.isRunning())

        // Failing check_link makes the same MsgBox2 instance switch to the reconnect text, so the
        // test polls the box it already holds.
        server.failPath("/api/user/check_link")
        tap(R.id.svga_link)
        waitFor { box.findViewById<TextView>(R.id.tv_btn_sure).text == "重连" }
        assertEquals("网络连接异常中断，点击重连网络", box.findViewById<TextView>(R.id.tv_dialog_content).text)
        // Pressing reconnect shows the activity's HUD and reruns the data load, which completes
        // while nothing connects.
        box.findViewById<TextView>(R.id.tv_btn_sure).performClick()
        assertTrue(act.getMKProgressHUD()!!.isShowing)
        waitFor { AppDataLoader.loadState.replayCache.lastOrNull() == LoadState.Complete }
        assertTrue(states.isEmpty())
    }

    @Test
    fun reconnectWhileServerIsDownEndsTheLoading() {
        open()
        // Waits for the screen's own link fetches first, so only the tap's requests meet the
        // stopped server.
        TestSupport.awaitLinkFetches()
        server.stop()
        tap(R.id.svga_link)
        waitFor { (ShadowDialog.getLatestDialog() as? MsgBox2)?.findViewById<TextView>(R.id.tv_btn_sure)?.text == "重连" }
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_btn_sure).performClick()
        assertTrue(act.getMKProgressHUD()!!.isShowing)
        // With the server down, the reload ends in Error and the HUD is hidden again, so the
        // loading does not hang.
        waitFor { !act.getMKProgressHUD()!!.isShowing }
        assertEquals(LoadState.Error, AppDataLoader.loadState.replayCache.last())
    }

    @Test
    fun reportTimerStopsOnceItsCounterPassesThree() {
        open()
        // With the counter at 3, checkStart still sends one nodeStart and raises the counter to 4.
        frag.check_start_num = 3
        frag.checkStart()
        waitFor { server.reportCount("nodeStart") == 1 }
        assertEquals(4, frag.check_start_num)
        // A second call with the counter at 4 clears timerStart, and 1500 ms of real time pass
        // with no second report.
        frag.checkStart()
        Thread.sleep(1500)
        assertNull(frag.timerStart)
        assertEquals(1, server.reportCount("nodeStart"))
    }
}
