/*
 * Checks the user panel on the link screen for a new free user. The remaining time is re-rendered
 * each second from userInfoMo.class_expire, and LINK_OK refetches the user and shows the paid
 * level.
 */
package com.galsatix.vpn.ui.fragment

import android.widget.TextView
import androidx.core.content.ContextCompat
import com.galsatix.vpn.eventBus.LEventBus
import com.jalderio.vpn.R
import com.lu.lulib.liveeventbus.LiveEventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class LinkPanelTest : LinkTestBase() {

    /**
     * Formats the time ms from now in the same pattern class_expire is read with.
     */
    private fun date(ms: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(System.currentTimeMillis() + ms))

    @Test
    fun newUserPanelCountsDownAndLinkOkShowsThePaidLevel() {
        open()
        assertEquals("ID:" + frag.userInfoMo!!.id, text(R.id.tv_user_id))
        // A new user's time is under a day, so the text shows 23 hours and some minutes, in the
        // yellow color.
        assertTrue(text(R.id.tv_line_time), text(R.id.tv_line_time).matches(Regex("剩余时长:23时\\d+分")))
        assertEquals(ContextCompat.getColor(act, R.color.color_ffea00), frag.requireView().findViewById<TextView>(R.id.tv_line_time).currentTextColor)
        assertEquals(listOf("剩余流量:1.0GB", "免费线路", "免费会员", "香港 01", "全局加速"),
            listOf(text(R.id.tv_transfer), text(R.id.tv_line_type), text(R.id.tv_vip_type), text(R.id.tv_line_text), text(R.id.tv_mode_value)))

        // Each second re-renders from class_expire.
        frag.userInfoMo!!.class_expire = date(2 * 86_400_000L + 30_000)
        idle(1000)
        assertEquals("剩余时长:2天", text(R.id.tv_line_time))
        assertEquals(ContextCompat.getColor(act, R.color.white), frag.requireView().findViewById<TextView>(R.id.tv_line_time).currentTextColor)

        // The stub changes the user to level 4 with ten days left; LINK_OK makes the screen fetch
        // the user again.
        server.setUser(device, 4, System.currentTimeMillis() + 10 * 86_400_000L)
        LiveEventBus.get().with(LEventBus.LINK_OK, Boolean::class.java).post(true)
        waitFor { text(R.id.tv_transfer) == "无限流量" }
        // A few seconds pass after setUser, so ten days render as 9 days, 23 hours and 59 minutes.
        assertEquals(listOf("高级线路", "高级会员", "剩余时长:9天23时59分"),
            listOf(text(R.id.tv_line_type), text(R.id.tv_vip_type), text(R.id.tv_line_time)))
    }
}
