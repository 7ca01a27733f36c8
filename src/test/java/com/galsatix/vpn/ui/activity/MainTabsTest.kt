/*
 * Tests MainActivity's bottom tabs and its back-press exit against the stub server. Each tab has a
 * plain button and an SVGA animation view that swap visibility when it is chosen. Its fragment is
 * found in the fragment manager under the class name, and choosing the shop tab posts GETLIST.
 * Back presses are timed by the wall clock: two within 2 s post STOP_SERVICE and call System.exit,
 * which a temporary SecurityManager turns into an exception.
 */
package com.galsatix.vpn.ui.activity

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.galsatix.vpn.TestSupport
import com.galsatix.vpn.VpnTestSupport
import com.galsatix.vpn.eventBus.LEventBus
import com.galsatix.vpn.ui.fragment.LinkFragment
import com.galsatix.vpn.ui.fragment.MineFragment
import com.galsatix.vpn.ui.shop.fragment.ShopFragment
import com.jalderio.stub.ApiStubServer
import com.jalderio.vpn.R
import com.jalderio.vpn.util.PrefersUtil
import com.lu.lulib.liveeventbus.LiveEventBus
import com.opensource.svgaplayer.SVGADrawable
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.security.Permission

@RunWith(RobolectricTestRunner::class)
class MainTabsTest {
    private lateinit var server: ApiStubServer
    private lateinit var act: MainActivity

    @Before
    fun setUp() {
        server = TestSupport.startStub()
        VpnTestSupport.bindVpnService()
        PrefersUtil.save("is_first", "0")
        // is_first is set first so the activity opens as a later run; TestSupport tracks it so
        // destroyAll ends it after each test.
        act = TestSupport.setup(MainActivity::class.java).get()
    }

    @After
    fun tearDown() {
        TestSupport.destroyAll()
        server.stop()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * For the chosen tab, its button is hidden and its animation view shows an SVGA drawable; the
     * other two tabs are the other way round. background_1 shows only on tab 0. Of the three
     * fragments, looked up with the class name as tag, only the given one is visible.
     */
    private fun assertTab(index: Int, shown: Class<*>) {
        for (i in 0..2) {
            assertEquals(if (i == index) View.INVISIBLE else View.VISIBLE, act.buttonList[i].visibility)
            assertEquals(if (i == index) View.VISIBLE else View.INVISIBLE, act.buttonSvgaList[i].visibility)
        }
        assertTrue(act.buttonSvgaList[index].drawable is SVGADrawable)
        assertEquals(if (index == 0) View.VISIBLE else View.INVISIBLE, act.findViewById<View>(R.id.background_1).visibility)
        for (c in listOf(LinkFragment::class.java, ShopFragment::class.java, MineFragment::class.java)) {
            val f = act.supportFragmentManager.findFragmentByTag(c.name)
            assertEquals(c.simpleName, c == shown, f != null && f.isVisible)
        }
    }

    @Test
    fun tabsSwitchFragmentAndAnimationAndShopPostsGetList() {
        val posts = ArrayList<Boolean?>()
        // The observer is owned by the activity, so it goes away with that activity.
        LiveEventBus.get().with(LEventBus.GETLIST, Boolean::class.java).observe(act) { posts.add(it) }
        assertTab(0, LinkFragment::class.java)

        act.buttonList[1].performClick(); idle()
        assertTab(1, ShopFragment::class.java)
        // Opening the shop posts GETLIST with true, exactly once.
        assertEquals(listOf<Boolean?>(true), posts)

        act.buttonList[2].performClick(); idle()
        assertTab(2, MineFragment::class.java)
        act.buttonList[0].performClick(); idle()
        assertTab(0, LinkFragment::class.java)
        // Going to the mine tab and back posts nothing more.
        assertEquals(1, posts.size)
    }

    @Test
    fun backTwiceWithinTwoSecondsStopsServiceAndExits() {
        val stops = ArrayList<Any?>()
        LiveEventBus.get().with(LEventBus.STOP_SERVICE).observe(act) { stops.add(it) }
        val toast = "再按就退出" + act.getString(R.string.app_name) + "了!"

        act.onBackPressed(); idle()
        // utilcode's ToastUtils shows its own view with the text in android.R.id.message.
        val shown = ShadowToast.getLatestToast().view!!.findViewById<TextView>(android.R.id.message)
        assertEquals(toast, shown.text.toString())
        // A second press after more than 2 s (wall clock) only toasts again.
        Thread.sleep(2100)
        act.onBackPressed(); idle()
        // Two toasts in all: one for each press.
        assertEquals(2, ShadowToast.shownToastCount())
        assertTrue(stops.isEmpty())

        // The third press, within 2 s, calls System.exit: blocked here so the test JVM lives on.
        System.setSecurityManager(object : SecurityManager() {
            // Every other permission check passes, so only exit is blocked.
            override fun checkPermission(perm: Permission?) {}
            // Turns System.exit into a SecurityException that carries the exit status.
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            // The exception escapes onBackPressed, which shows that exit was reached.
            assertThrows(SecurityException::class.java) { act.onBackPressed() }
        } finally {
            // The third press, within 2 s, calls System.exit: blocked here so the test JVM lives on.
        System.setSecurityManager(null)
        }
        // Only the third press posted STOP_SERVICE, once and with true.
        assertEquals(listOf<Any?>(true), stops)
    }
}
