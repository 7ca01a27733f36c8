/*
 * Tests NewSplashActivity while AppDataLoader loads against the stub server. On a first run the
 * progress tip walks through each load step to a full bar before MainActivity opens. A later run
 * opens MainActivity sooner, just once, and shows only the domain step. Both runs clear the
 * is_cesu flag that setup sets.
 */
package com.galsatix.vpn.ui.activity

import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.widget.ProgressBar
import android.widget.TextView
import com.galsatix.vpn.TestSupport
import com.jalderio.stub.ApiStubServer
import com.jalderio.vpn.R
import com.jalderio.vpn.util.PrefersUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashLoadTest {
    private lateinit var stub: ApiStubServer

    @Before
    fun setUp() {
        stub = TestSupport.startStub()
        PrefersUtil.save("is_cesu", "1")
    }

    @After
    fun tearDown() {
        TestSupport.destroyAll()
        stub.stop()
    }

    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun firstRunShowsEachStepThenOpensMain() {
        // Only create runs first, so the text watcher is in place before start begins showing
        // steps.
        val controller = TestSupport.started(Robolectric.buildActivity(NewSplashActivity::class.java)).create()
        val splash = controller.get()
        val tip = splash.findViewById<TextView>(R.id.progress_tip)
        val tips = ArrayList<String>()
        tip.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // Records each tip once and skips repeats of the same text.
                if (tips.lastOrNull() != s.toString()) tips.add(s.toString())
            }
        })
        controller.start().resume().visible()
        TestSupport.awaitLoad()
        // 1.1 s after the load ends, all five tips have shown and the bar is at 100, but
        // MainActivity has not opened yet.
        advance(1100)
        assertEquals(listOf("正在检测域名...", "正在检测更新...", "获取用户信息中...", "正在获取节点...", "准备就绪"), tips)
        assertEquals(100, splash.findViewById<ProgressBar>(R.id.progress_bar).progress)
        assertNull(shadowOf(splash).nextStartedActivity)

        // 2.5 s more brings the launch of MainActivity, and is_cesu is cleared.
        advance(2500)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertEquals("", PrefersUtil.getString("is_cesu"))
    }

    @Test
    fun laterRunShowsDomainStepAndOpensMainOnceSooner() {
        PrefersUtil.save("is_first", "0")
        // is_first of "0" makes this a later run; setup runs the whole lifecycle at once.
        val splash = TestSupport.setup(NewSplashActivity::class.java).get()
        TestSupport.awaitLoad()
        // Within 1.6 s after the load ends, MainActivity has already started while the tip still
        // shows the first step.
        advance(1600)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertEquals("正在检测域名...", splash.findViewById<TextView>(R.id.progress_tip).text.toString())
        assertEquals("", PrefersUtil.getString("is_cesu"))
        // nextStartedActivity removes the intent it returns, so null after 2.5 s more shows that
        // MainActivity was started only once.
        advance(2500)
        assertNull(shadowOf(splash).nextStartedActivity)
    }
}
