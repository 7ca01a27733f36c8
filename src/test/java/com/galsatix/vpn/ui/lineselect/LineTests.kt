package com.galsatix.vpn.ui.lineselect

import android.os.Looper
import android.widget.ListView
import android.widget.TextView
import com.galsatix.vpn.TestSupport
import com.galsatix.vpn.repository.LineRepository
import com.galsatix.vpn.ui.lineselect.activity.LineSelectActivity
import com.galsatix.vpn.ui.lineselect.fragment.LineSelectFragment
import com.galsatix.vpn.ui.util.Utils
import com.galsatix.vpn.utils.AppDataLoader
import com.galsatix.vpn.utils.LoadState
import com.jalderio.stub.ApiStubServer
import com.jalderio.vpn.R
import com.jalderio.vpn.util.PrefersUtil
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import kotlin.concurrent.thread

/** Lines for the line screen's tests: loopback nodes behind the stub API server, loaded as the app loads them. */
object LineTests {
    /** A loopback node: a listener that takes and drops connections. */
    fun node(): Int {
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) { runCatching { while (true) server.accept().close() } }
        return server.localPort
    }

    /** Runs the main looper (its clock 5 times real time) until done() holds. */
    fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /** The app's start: the stub serves the nodes (a name starting with "离线" listens nowhere), the data load runs to its end. */
    fun start(vip: Int, vararg nodes: Pair<String, Int>): ApiStubServer {
        LineRepository.setAllLines(arrayListOf())
        val stub = TestSupport.startStub()
        stub.setUser(Utils.getUniqueId(RuntimeEnvironment.getApplication()), vip, System.currentTimeMillis() + 86400000)
        for ((name, nodeClass) in nodes) {
            val port = if (name.startsWith("离线")) ServerSocket(0).use { it.localPort } else node()
            stub.addNode(name, "127.0.0.1", port, nodeClass)
        }
        AppDataLoader.loadData(0)
        until { AppDataLoader.loadState.replayCache.last().let { it == LoadState.Complete || it == LoadState.Error } }
        assertEquals(LoadState.Complete, AppDataLoader.loadState.replayCache.last())
        return stub
    }

    /** Opens the line screen; with wait, until its speed test has saved its results. */
    fun open(wait: Boolean = true): LineSelectActivity {
        val activity = Robolectric.buildActivity(LineSelectActivity::class.java).setup().get()
        if (wait) until { PrefersUtil.getList("is_cesusj")?.size == LineRepository.getAllLines().size }
        return activity
    }

    /** The line lists that the screen's pages show. */
    fun lists(activity: LineSelectActivity) = activity.supportFragmentManager.fragments
        .filterIsInstance<LineSelectFragment>().map { it.requireView().findViewById<ListView>(R.id.lv_lines) }

    /** Every row shown, as name to elapsed text. */
    fun rows(activity: LineSelectActivity) = lists(activity).flatMap { list ->
        (0 until list.adapter.count).map {
            val row = list.adapter.getView(it, null, list)
            row.findViewById<TextView>(R.id.tv_line_name).text.toString() to
                row.findViewById<TextView>(R.id.tv_line_elapsed).text.toString()
        }
    }.toMap()
}
