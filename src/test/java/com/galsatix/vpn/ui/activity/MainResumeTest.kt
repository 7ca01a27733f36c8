/*
 * Checks what MainActivity does on resume against the stub server. It asks for a session-token
 * refresh and logs the outcome under the shuaxinToken tag. With no active network it shows an
 * MsgBox2 whose second button checks again: the box returns while offline, and a toast appears
 * once the network is back. Setup marks the first run done and keeps the day's notice away, so
 * neither takes part.
 */
package com.galsatix.vpn.ui.activity

import android.content.Context
import android.net.ConnectivityManager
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
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** What every MainActivity resume does: refresh the token, check the network. */
@RunWith(RobolectricTestRunner::class)
class MainResumeTest {
    private lateinit var stub: ApiStubServer

    @Before
    fun setUp() {
        stub = TestSupport.startStub()
        VpnTestSupport.bindVpnService()
        // "0" marks the first run as done, so the activity does not follow a first-run load.
        PrefersUtil.save("is_first", "0")
        // the day's notice is not part of these tests, so its dialog stays away
        stub.failPath("/api/notice")
        PrefersUtil.save("is_notice", System.currentTimeMillis())
        // The shared MsgBox2 is emptied so the boxes found below belong to this test's activity.
        MsgBox2::class.java.getDeclaredField("msgBox").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun tearDown() {
        TestSupport.destroyAll()
        stub.stop()
    }

    /**
     * Messages logged under shuaxinToken, in the order they were logged; each refresh adds one.
     */
    private fun tokenLogs() = ShadowLog.getLogsForTag("shuaxinToken").map { it.msg }

    @Test
    fun resumeRefreshesTheSessionToken() {
        val controller = TestSupport.setup(MainActivity::class.java)
        TestSupport.waitFor { tokenLogs().isNotEmpty() }
        // Before any load, the refresh fails with a not-logged-in message.
        assertEquals(listOf("refreshToken->failed,msg=未登录"), tokenLogs())

        // After a load has finished, a pause and resume refreshes again, and this time it
        // succeeds.
        AppDataLoader.loadData(0)
        TestSupport.awaitLoad()
        controller.pause().resume()
        TestSupport.waitFor { tokenLogs().size == 2 }
        assertEquals("refreshToken->success", tokenLogs()[1])
    }

    @Test
    fun offlineDialogRechecksUntilOnline() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The current network info is kept so it can be put back later; setting null leaves the
        // device with no active network.
        val online = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(null)
        TestSupport.setup(MainActivity::class.java)
        val box = ShadowDialog.getLatestDialog() as MsgBox2
        assertTrue(box.findViewById<TextView>(R.id.tv_dialog_content).text.startsWith("当前设备无网络连接"))

        // The second button checks again; while still offline, an MsgBox2 is showing once more.
        box.findViewById<TextView>(R.id.tv_btn_sure2).performClick()
        TestSupport.waitFor { true }
        val again = ShadowDialog.getLatestDialog()
        assertTrue(again is MsgBox2 && again.isShowing)

        // With the network info restored, the same button ends with a toast instead of another
        // box.
        shadowOf(cm).setActiveNetworkInfo(online)
        again.findViewById<TextView>(R.id.tv_btn_sure2).performClick()
        TestSupport.waitFor { true }
        assertEquals("网络已恢复", ShadowToast.getTextOfLatestToast())
    }
}
