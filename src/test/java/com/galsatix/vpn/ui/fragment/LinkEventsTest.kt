/*
 * Checks how the link screen reacts to outside events. These are another VPN already being up, a
 * new current line, bus events that stop the connection, the fix event, and a user-info change.
 * Each test opens the screen through LinkTestBase, posts to LiveEventBus or changes shared state,
 * then runs the main looper and reads the views, toasts, profiles or VPN state.
 */
package com.galsatix.vpn.ui.fragment

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.galsatix.vpn.eventBus.LEventBus
import com.galsatix.vpn.repository.LineRepository
import com.jalderio.svpn.ShadowsocksApplication
import com.jalderio.svpn.database.Profile
import com.jalderio.vpn.R
import com.jalderio.vpn.util.PrefersUtil
import com.lu.lulib.liveeventbus.LiveEventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class LinkEventsTest : LinkTestBase() {

    @Test
    fun anotherVpnUpToastsAtMostThreeTimes() {
        open {
            // Runs before the data load and the screen's creation, giving the active network a VPN
            // transport so the screen finds another VPN up.
            val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        }
        // Ten seconds of looper time cover many checks, yet the toast count stays at three.
        idle(10_000)
        assertEquals("请关闭其他代理连接", ShadowToast.getTextOfLatestToast())
        assertEquals(3, ShadowToast.shownToastCount())
    }

    @Test
    fun linkMakesTheChosenLineTheOnlyProfile() {
        open()
        val old = profile()!!
        // The HUD is shown first so the test can prove the line change hides it.
        act.showLoading()
        val line = Profile().apply { name = "日本 02"; ssr_name = name }
        LineRepository.setCurLine(line)
        idle()
        // Setting the current line deletes the old profile and makes the new line's profile the
        // app's only selected one.
        assertNull(ShadowsocksApplication.apps.profileManager.getProfile(old.id))
        assertEquals(line.id, ShadowsocksApplication.apps.profileId())
        assertEquals("日本 02", profile()!!.name)
        assertEquals("日本 02", text(R.id.tv_line_text))
        assertFalse(act.getMKProgressHUD()!!.isShowing)
    }

    @Test
    fun runOutStopServiceAndLogoutStopTheConnection() {
        open()
        // Each key gets a fresh connection, and the key serves as the assertion message to name
        // the event that failed.
        for (key in listOf(LEventBus.Run_Out, LEventBus.STOP_SERVICE, LEventBus.LOG_OUT_Y)) {
            connect()
            LiveEventBus.get().with(key, Boolean::class.java).post(true)
            idle()
            assertEquals(key, 4, vpn.state)
            assertFalse(frag.isRunning())
        }
    }

    @Test
    fun fixEventToastsAndTapsTheSwitch() {
        open()
        // A null prepare result means consent is already given, so the tap the fix event makes
        // starts the service directly.
        ShadowVpnService.setPrepareResult(null)
        LiveEventBus.get().with(LEventBus.Kiss_proess, Int::class.java).post(1)
        idle()
        assertEquals("修复成功", ShadowToast.getTextOfLatestToast())
        waitFor { vpn.state == 2 }
    }

    @Test
    fun fixFinishingAsTheViewGoesDropsTheTap() {
        open()
        LiveEventBus.get().with(LEventBus.Kiss_proess, Int::class.java).post(1)
        idle()
        val crashes = ArrayList<Throwable>()
        // Robolectric runs the main looper on the test thread, so a crash from the delayed tap
        // would reach this handler.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes.add(e) }
        // Detaching destroys the fragment's view before the fix's delayed tap runs; 1500 ms of
        // looper time then let that tap fire.
        act.supportFragmentManager.beginTransaction().detach(frag).commitNow()
        idle(1500)
        Thread.currentThread().uncaughtExceptionHandler = null
        assertEquals(listOf<Throwable>(), crashes)
    }

    @Test
    fun userInfoChangeRendersTheSavedUserAndReloadsLines() {
        open()
        val info = PrefersUtil.getUserInfo()
        // Level 3 is saved as the user and is_ok is reset to 0, so the later return to 1 shows the
        // lines were reloaded.
        info.vip_level = 3
        PrefersUtil.saveUserInfo(info)
        PrefersUtil.save("is_ok", "0")
        LiveEventBus.get().with(LEventBus.USER_INFO_CHANGE, Boolean::class.java).post(true)
        idle()
        assertEquals("普通线路", text(R.id.tv_line_type))
        waitFor { PrefersUtil.getString("is_ok") == "1" }
    }
}
