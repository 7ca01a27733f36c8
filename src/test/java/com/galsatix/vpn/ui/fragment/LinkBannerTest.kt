/*
 * Checks that the link screen fills its banner list from the stub server and that a tapped row
 * starts WebActivity with the row's title and the server page URL. It also checks that the welfare
 * button starts WelfareActivity.
 */
package com.galsatix.vpn.ui.fragment

import android.widget.ListView
import android.widget.TextView
import com.galsatix.vpn.ui.activity.WebActivity
import com.galsatix.vpn.ui.welfare.WelfareActivity
import com.jalderio.vpn.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LinkBannerTest : LinkTestBase() {

    @Test
    fun serverBannersAreListedAndOpenTheirPagesAndWelfareOpensItsScreen() {
        open()
        val list = frag.requireView().findViewById<ListView>(R.id.lv_banners)
        // The banner list fills after a server fetch, so the test polls until the adapter holds
        // the single banner.
        waitFor { list.adapter.count == 1 }
        val row = list.adapter.getView(0, null, list)
        assertEquals("使用教程", (row as TextView).text)
        // Robolectric records the started intent rather than opening the screen, so the next
        // started activity can be read back.
        list.performItemClick(row, 0, 0)
        val web = shadowOf(act).nextStartedActivity
        assertEquals(WebActivity::class.java.name, web.component!!.className)
        assertEquals(listOf("使用教程", server.baseUrl() + "page/help"), listOf(web.getStringExtra("title"), web.getStringExtra("url")))

        // Each nextStartedActivity call takes the intent off the queue, so this read sees only the
        // welfare intent.
        tap(R.id.tv_fuli)
        assertEquals(WelfareActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
    }
}
