/*
 * Drives the line picker end to end under Robolectric. A stub API serves two lines and the first
 * is made current, then the main screen is built and the picker is opened. The test clicks the
 * second line and checks three results: the picker finishes, the repository's current line
 * changes, and the line label on the link tab fragment shows the new name.
 */
package com.galsatix.vpn.ui.lineselect.fragment

import android.widget.TextView
import com.galsatix.vpn.VpnTestSupport
import com.galsatix.vpn.repository.LineRepository
import com.galsatix.vpn.ui.activity.MainActivity
import com.galsatix.vpn.ui.fragment.LinkFragment
import com.galsatix.vpn.ui.lineselect.LineTests
import com.jalderio.stub.ApiStubServer
import com.jalderio.svpn.database.Profile
import com.jalderio.vpn.R
import com.jalderio.vpn.util.PrefersUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LineChooseTest {
    private lateinit var stub: ApiStubServer

    @After
    fun stop() = stub.stop()

    @Test
    fun choosingALineSetsItClosesAndReachesTheLinkTab() {
        stub = LineTests.start(1, "香港 01" to 1, "日本 02" to 1)
        LineRepository.setCurLine(LineRepository.getAllLines().first { it.name == "香港 01" })
        VpnTestSupport.bindVpnService()
        PrefersUtil.save("is_first", "0")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Looked up before the picker opens, so the final check shows that this existing
        // fragment's label follows the choice.
        val link = main.supportFragmentManager.findFragmentByTag(LinkFragment::class.java.name)!!
        val activity = LineTests.open()
        val list = LineTests.lists(activity).first { it.adapter.count == 2 }
        // Rows are matched by name, not by position, so the test does not depend on the adapter's
        // order.
        val row = (0 until 2).first { (list.adapter.getItem(it) as Profile).name == "日本 02" }
        // getView builds a fresh row view to pass as the clicked view, and 0 is passed as the row
        // id.
        list.performItemClick(list.adapter.getView(row, null, list), row, 0)
        LineTests.until { activity.isFinishing }
        assertEquals("日本 02", LineRepository.getCurLine().name)
        assertEquals("日本 02", link.requireView().findViewById<TextView>(R.id.tv_line_text).text.toString())
    }
}
