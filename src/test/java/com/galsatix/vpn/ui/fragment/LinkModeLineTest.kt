/*
 * Checks the mode dialog and the line button on the link screen. Saving a mode while connected
 * stores it, updates the label and reconnects with the mode's route. The line button opens the
 * line screen only when user info is present. Posting CHANGE_LINE after a new current line
 * reconnects with that line.
 */
package com.galsatix.vpn.ui.fragment

import android.view.View
import com.galsatix.vpn.eventBus.LEventBus
import com.galsatix.vpn.repository.LineRepository
import com.galsatix.vpn.ui.dialog.AllQukDialog
import com.galsatix.vpn.ui.lineselect.activity.LineSelectActivity
import com.jalderio.svpn.database.Profile
import com.jalderio.vpn.R
import com.jalderio.vpn.util.PrefersUtil
import com.lu.lulib.liveeventbus.LiveEventBus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LinkModeLineTest : LinkTestBase() {

    @Test
    fun modeDialogSavesTheModeAndReconnectsWithItsRoute() {
        open()
        connect()
        // The mode row opens an AllQukDialog; picking the intelligence button and confirming saves
        // mode 3.
        tap(R.id.ll_line_mode)
        val dialog = ShadowDialog.getLatestDialog() as AllQukDialog
        dialog.findViewById<View>(R.id.btn_intelligence).performClick()
        dialog.findViewById<View>(R.id.tv_sure).performClick()
        idle()
        assertEquals(3, PrefersUtil.getAutoMode())
        assertEquals("智能加速", text(R.id.tv_mode_value))
        waitFor { states.size == 5 }
        // The service is first connected, then stopped (state 4 with no profile name), then
        // connected again on the same line.
        assertEquals(listOf("1 香港 01", "2 香港 01", "4 null", "1 香港 01", "2 香港 01"), states)
        // Mode 3 gives the bypass-lan-china route, where the default mode in LinkConnectTest gives
        // all.
        assertEquals("bypass-lan-china", profile()!!.route)
        waitFor { server.reportCount("nodeEnd") == 1 && server.reportCount("nodeStart") == 2 }
    }

    @Test
    fun lineButtonOpensLineSelectAndAChosenLineReconnects() {
        open()
        tap(R.id.ll_line_change)
        assertEquals(LineSelectActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        val info = frag.userInfoMo
        // With userInfoMo null the button only shows a toast, and the user info is put back for
        // the rest of the test.
        frag.userInfoMo = null
        tap(R.id.ll_line_change)
        assertEquals("个人信息为空，请先登录或检查网络", ShadowToast.getTextOfLatestToast())
        frag.userInfoMo = info

        connect()
        // The new profile points at loopback port 9 with node id 1, so the reconnect uses this
        // line's name.
        val other = Profile().apply { name = "日本 02"; ssr_name = name; host = "127.0.0.1"; remotePort = 9; node_id = 1 }
        LineRepository.setCurLine(other)
        LiveEventBus.get().with(LEventBus.CHANGE_LINE).post(true)
        idle()
        assertEquals("日本 02", text(R.id.tv_line_text))
        waitFor { states.size == 5 }
        // The first two entries come from connect(); the rest show the stop and a reconnect on the
        // new line.
        assertEquals(listOf("4 null", "1 日本 02", "2 日本 02"), states.drop(2))
    }
}
