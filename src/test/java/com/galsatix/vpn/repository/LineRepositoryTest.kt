package com.galsatix.vpn.repository

import com.jalderio.svpn.database.Profile
import com.jalderio.vpn.util.PrefersUtil
import com.lu.lulib.liveeventbus.LiveEventBus
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class LineRepositoryTest {
    private fun b64(s: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(s.toByteArray())

    /**
     * Builds an ssr link whose body is host:port:protocol:method:obfs:base64(password), with
     * remarks and node_class as base64 query values, all URL-safe and without padding.
     */
    private fun ssr(name: String, cls: Int) =
        "ssr://" + b64("node.test:8388:origin:aes-256-cfb:plain:${b64("pw")}/?remarks=${b64(name)}&node_class=${b64("$cls")}")

    /**
     * Builds a Profile with only name, rtts, node_heartbeat and node_class set; the class defaults
     * to 1.
     */
    private fun line(name: String, rtts: Int, heartbeat: Long, cls: Int = 1) =
        Profile().apply { this.name = name; this.rtts = rtts; node_heartbeat = heartbeat; node_class = cls }

    private fun names(list: List<Profile>) = list.map { it.name }

    @Before
    fun clear() {
        // screens left open by earlier tests in this JVM would hear LINK: drop their observers
        LiveEventBus::class.java.getDeclaredField("bus").apply { isAccessible = true }.let { (it.get(LiveEventBus.get()) as MutableMap<*, *>).clear() }
        LineRepository.setAllLines(arrayListOf())
    }

    @Test
    fun updateLinesDropsInfoEntriesAndFiltersByLevel() {
        // The two class-0 entries are info lines, not nodes, and must not appear. The others have
        // classes 1, 2, 4 and 2.
        val sub = listOf(ssr("剩余流量", 0), ssr("到期时间", 0), ssr("A", 1), ssr("B", 2), ssr("C", 4), ssr("D IEPL", 2))
        LineRepository.updateLines(Base64.getEncoder().encodeToString(sub.joinToString("\n").toByteArray()))
        assertEquals(listOf("A", "B", "C", "D IEPL"), names(LineRepository.getAllLines()))
        // Level 2 keeps classes up to 2, which drops C at class 4.
        assertEquals(listOf("A", "B", "D IEPL"), names(LineRepository.getLinesByLevel(2)))
        // D IEPL is class 2 yet counts as senior beside C, so one line can be both senior and
        // normal.
        assertEquals(listOf("C", "D IEPL"), names(LineRepository.getSeniorLines()))
        assertEquals(listOf("A", "B", "D IEPL"), names(LineRepository.getNormalLines()))
        LineRepository.setAllLines(arrayListOf())
        // Called with no argument after the list is cleared, updateLines still yields four lines.
        LineRepository.updateLines()
        assertEquals(4, LineRepository.getAllLines().size)

        PrefersUtil.setLastLine("B")
        LineRepository.checkLastLine(2)
        assertEquals("B", LineRepository.getCurLine().name)
        PrefersUtil.setLastLine("C") // above the level: another line within it is chosen
        LineRepository.checkLastLine(2)
        assertEquals(true, LineRepository.getCurLine().node_class <= 2)
    }

    @Test
    fun autoSelectPrefersFastLinesSeenAfterRegistration() {
        // With no lines at all, autoSelectLine returns 1.
        assertEquals(1, LineRepository.autoSelectLine(1))
        LineRepository.setAllLines(arrayListOf(line("senior", 100, 0, 4))) // none within the level
        // The only line is class 4, above level 1, so the result is 1 again.
        assertEquals(1, LineRepository.autoSelectLine(1))
        PrefersUtil.save(PrefersUtil.UserInfo, "{\"reg_date\":\"2024-01-01 00:00:00\"}")
        // Heartbeats sit 99999 s after reg, except "old", which sits 99999 s before it.
        val reg = 1704067200L
        LineRepository.setAllLines(arrayListOf(line("slow", 300, reg + 99999), line("old", 100, reg - 99999),
            line("new", 100, reg + 99999), line("senior", 100, reg + 99999, 4)))
        // Within level 1, "slow" loses on rtts 300, "old" was last seen before registration, and
        // "senior" is class 4. So "new" is chosen, saved as the last line, and the call returns 2.
        assertEquals(2, LineRepository.autoSelectLine(1))
        assertEquals("new", LineRepository.getCurLine().name)
        assertEquals("new", PrefersUtil.getLastLine())
        // Repeating the call on the same lines returns 3, not 2.
        assertEquals(3, LineRepository.autoSelectLine(1))
        // Of two lines with equal rtts and heartbeat, the one whose name carries the 高级 prefix
        // wins, even at level 1.
        LineRepository.setAllLines(arrayListOf(line("a", 100, reg + 99999), line("高级b", 100, reg + 99999)))
        LineRepository.autoSelectLine(1)
        assertEquals("高级b", LineRepository.getCurLine().name)
    }
}
