/*
 * Shared setup for the link screen tests. open() resets shared singletons, starts the stub server
 * with one loopback node, binds the VPN service with a state recorder, runs the app data load, and
 * builds MainActivity on the link tab. Tests then drive the main looper with idle() and waitFor(),
 * and close() ends the activity, timers, fetches, server and node socket in that order.
 */
package com.galsatix.vpn.ui.fragment

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.android.vending.billing.IShadowsocksService
import com.android.vending.billing.IShadowsocksServiceCallback
import com.galsatix.vpn.TestSupport
import com.galsatix.vpn.VpnTestSupport
import com.galsatix.vpn.ui.activity.MainActivity
import com.galsatix.vpn.ui.dialog.MsgBox2
import com.galsatix.vpn.ui.util.Utils
import com.galsatix.vpn.utils.AppDataLoader
import com.galsatix.vpn.utils.LoadState
import com.jalderio.stub.ApiStubServer
import com.jalderio.svpn.ShadowsocksApplication
import com.jalderio.vpn.R
import com.jalderio.vpn.util.PrefersUtil
import com.lu.lulib.liveeventbus.LiveEventBus
import org.junit.After
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowVpnService
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration

/** A new user on the stub server with one line, the VPN service bound, MainActivity on the link tab. */
abstract class LinkTestBase {
    /**
     * A fresh stub server per open() call.
     */
    lateinit var server: ApiStubServer
    lateinit var vpn: IShadowsocksService
    lateinit var act: MainActivity
    private lateinit var main: ActivityController<MainActivity>
    lateinit var frag: LinkFragment
    /**
     * The one node's loopback socket, which never accepts; it exists so the stub's node has a
     * port.
     */
    private val node = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
    /**
     * One entry per service callback, as state then profile name; waitFor prints it when it times
     * out.
     */
    val states = ArrayList<String>()
    /**
     * The id the stub keys users by, as passed to setUser.
     */
    val device: String get() = Utils.getUniqueId(RuntimeEnvironment.getApplication())

    /**
     * Must run first in each test: it resets the shared MsgBox2 and the bus map, and before() runs
     * after the service is bound but before the data load, so it can set the user or the network.
     */
    fun open(before: () -> Unit = {}) {
        // Earlier tests' screens may still hold the shared dialog and bus observers.
        MsgBox2::class.java.getDeclaredField("msgBox").apply { isAccessible = true }.set(null, null)
        (LiveEventBus::class.java.getDeclaredField("bus").apply { isAccessible = true }.get(LiveEventBus.get()) as MutableMap<*, *>).clear()
        server = TestSupport.startStub()
        server.addNode("香港 01", "127.0.0.1", node.localPort, 1)
        vpn = VpnTestSupport.bindVpnService()
        // The callback runs on whatever thread the service calls it from and only appends to
        // states.
        vpn.registerCallback(object : IShadowsocksServiceCallback.Stub() {
            override fun stateChanged(state: Int, profileName: String?, msg: String?) {
                states.add("$state $profileName")
            }

            override fun trafficUpdated(a: Long, b: Long, c: Long, d: Long) {}
        })
        before()
        // Loads the app data once and waits for Complete before the activity is built, so the
        // screen starts with user and line data.
        AppDataLoader.loadData(0)
        waitFor { AppDataLoader.loadState.replayCache.lastOrNull() == LoadState.Complete }
        // These preferences keep the first-run and daily notice screens from covering the dialogs
        // the tests look for.
        PrefersUtil.save("is_first", "0")
        // Today's notice counts as seen, so a late NoticeDialog does not hide the dialogs the tests wait for.
        PrefersUtil.save("is_notice", System.currentTimeMillis())
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        act = main.get()
        // LinkFragment is found by its class name as tag; the cast fails the test if MainActivity
        // does not add it.
        frag = act.supportFragmentManager.findFragmentByTag(LinkFragment::class.java.name) as LinkFragment
        // Two seconds of looper time let the screen's start-up tasks run before the test acts.
        idle(2000)
    }

    @After
    fun close() {
        // Each step checks isInitialized, so a test that failed before open() still closes
        // cleanly.
        if (::main.isInitialized) main.pause().stop().destroy()
        // The four report timers are cancelled after the activity is gone so none sends a report
        // to a stopped server.
        if (::frag.isInitialized) listOf(frag.timerStart, frag.timerSuccess, frag.timerUse, frag.timerEnd).forEach { it?.cancel() }
        TestSupport.awaitLinkFetches()
        if (::server.isInitialized) server.stop()
        node.close()
    }

    /**
     * Advances the main looper's clock by ms and runs the tasks due in it; with 0 only tasks due
     * now run.
     */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Polls cond for up to 15 s of real time; each pass advances 50 ms of looper time and sleeps
     * 10 ms so background threads can progress.
     */
    fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!cond()) {
            assertTrue("timed out $states", System.currentTimeMillis() < end)
            idle(50)
            Thread.sleep(10)
        }
    }

    fun text(id: Int) = frag.requireView().findViewById<TextView>(id).text.toString()

    fun tap(id: Int) = frag.requireView().findViewById<View>(id).performClick()

    /**
     * May return null when no profile is selected; callers use !! where one must exist.
     */
    fun profile() = ShadowsocksApplication.apps.profileManager.getProfile(ShadowsocksApplication.apps.profileId())

    /** Taps the switch; consent was given before, so the service is used at once. */
    fun connect() {
        // With a null prepare result no consent request is made, so the tap starts the service at
        // once.
        ShadowVpnService.setPrepareResult(null)
        tap(R.id.svga_link)
        waitFor { vpn.state == 2 && frag.isRunning() }
    }
}
