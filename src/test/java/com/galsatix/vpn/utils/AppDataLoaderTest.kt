/*
 * Runs AppDataLoader against a local stub API and checks two things: the sequence of LoadState
 * values it passes through, and what it leaves in PrefersUtil and LineRepository. A fresh stub is
 * started before each test and stopped after it. node is a real listening loopback socket, and its
 * port is what the stub's nodes advertise. Each test calls load, which starts the loader and
 * returns the states TestSupport collected. The cases cover a full success, a dead first domain,
 * forced and optional updates, and server errors at two stages.
 */
package com.galsatix.vpn.utils

import com.galsatix.vpn.TestSupport
import com.galsatix.vpn.repository.AppRepository
import com.galsatix.vpn.repository.LineRepository
import com.galsatix.vpn.utils.LoadState.*
import com.jalderio.stub.ApiStubServer
import com.jalderio.vpn.util.PrefersUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class AppDataLoaderTest {
    private lateinit var stub: ApiStubServer
    /**
     * Port 0 asks the system for a free port, and the socket is closed in tearDown.
     */
    private val node = ServerSocket(0, 5, InetAddress.getLoopbackAddress())

    @Before
    fun setUp() {
        stub = TestSupport.startStub()
    }

    @After
    fun tearDown() {
        stub.stop()
        node.close()
    }

    private fun load(): List<LoadState<*>> {
        // awaitLoad returns the states in the order they were seen, so a test can compare the
        // whole sequence or only its last element.
        AppDataLoader.loadData(0)
        return TestSupport.awaitLoad()
    }

    @Test
    fun loadsConfigUserAndLines() {
        stub.addNode("香港 01", "127.0.0.1", node.localPort, 1)
        stub.addNode("日本 高级", "127.0.0.1", node.localPort, 4)
        // This is the full state order for a normal start. The user that follows has vip_level 1,
        // which isVIP reports as not VIP, and the saved V2ray_link equals the user's subscription
        // link.
        assertEquals(listOf(Idle, GetConfig, DomainUpdate, CheckUpdate, Login, GetUserInfo, GetLinks, Complete), load())
        val user = PrefersUtil.getUserInfo()
        assertEquals(1, user.vip_level)
        assertTrue(user.availableTime > 0)
        assertFalse(user.isVIP())
        assertEquals(user.getSubLink()!!.ssr, PrefersUtil.getString(PrefersUtil.V2ray_link))
        assertTrue(PrefersUtil.getString(PrefersUtil.COOKIE_CONTENT).startsWith("token="))
        assertEquals(listOf("香港 01", "日本 高级"), LineRepository.getAllLines().map { it.name })
        // a free member gets a line of its own class
        assertEquals("香港 01", LineRepository.getCurLine().name)
        // The current line carries the port of the live node socket, which shows the advertised
        // port is parsed into remotePort.
        assertEquals(node.localPort, LineRepository.getCurLine().remotePort)
        assertEquals("欢迎使用，祝您使用愉快。", PrefersUtil.getNotice().content)
        // After a normal load the ad state is left as an empty string.
        assertEquals("", AppDataLoader.adState.value)
    }

    @Test
    fun failingDomainIsSkippedAndMovedLast() {
        // Opening and then closing a socket leaves a loopback port with nothing listening, so the
        // first domain in the list cannot be reached.
        val dead = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { "http://127.0.0.1:${it.localPort}/" }
        PrefersUtil.saveList(PrefersUtil.BASE_URL_LIST, arrayListOf(dead, stub.baseUrl()))
        // Cleared so that the loader's domain list comes from the saved pair just written.
        AppRepository.getUrlList().clear()
        assertEquals(Complete, load().last())
        assertEquals(stub.baseUrl(), AppRepository.geturl())
        // The working domain becomes current and is saved first, and the dead one is moved to the
        // end.
        assertEquals(listOf(stub.baseUrl(), dead), PrefersUtil.getList(PrefersUtil.BASE_URL_LIST))
        // the first notice comes from the chosen domain too
        assertEquals("欢迎使用，祝您使用愉快。", PrefersUtil.getNotice()?.content)
    }

    @Test
    fun forcedUpdateStopsOptionalGoesOn() {
        // Config version 2 with the forced flag stops the load at StrongerUpdate before Login, so
        // no user info is saved. The same version without the flag adds FeeblenessUpdate and still
        // reaches Complete.
        stub.setConfigVersion(2, true)
        val forced = load()
        assertEquals(StrongerUpdate, forced.last())
        assertFalse(forced.contains(Login))
        assertNull(PrefersUtil.getUserInfo())

        stub.setConfigVersion(2, false)
        val optional = load()
        assertTrue(optional.contains(FeeblenessUpdate))
        assertEquals(Complete, optional.last())
    }

    @Test
    fun serverErrorsGiveError() {
        // A failing user-info call ends in Error before lines are fetched. A failing config call
        // stops right after GetConfig.
        stub.failPath("/api/user/info")
        val states = load()
        assertEquals(Error, states.last())
        assertFalse(states.contains(GetLinks))

        stub.failPath("/api/config")
        assertEquals(listOf(Idle, GetConfig, Error), load())
    }
}
