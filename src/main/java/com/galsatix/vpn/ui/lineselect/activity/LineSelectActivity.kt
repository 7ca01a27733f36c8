/*
 * Shows the proxy lines in two tabbed pages, refreshes them from a URL kept in preferences,
 * speed-tests every line on a thread pool and saves the results for the next launch. onCreate
 * either reuses the saved latencies, when the "is_cesu" flag is set and the saved list is as long
 * as the line list, or calls getLinks. getLinks downloads the list, passes the body to
 * LineRepository.updateLines and starts testSSRNodeWithThreadPool. The test writes each line's
 * elapsed value, and its completion step rebuilds the pages, posts LINK_UPDATE, stores the flag
 * and the latency list and, when ispipei is set, auto-selects a line. The refresh header, the
 * click handlers and the completion step share headerPulled, ispipei and the buttons' clickable
 * state.
 */
package com.galsatix.vpn.ui.lineselect.activity

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import com.blankj.utilcode.util.NetworkUtils
import com.flyco.tablayout.listener.OnTabSelectListener
import com.jalderio.vpn.R
import com.jalderio.vpn.http.ApiManager
import com.jalderio.vpn.util.PrefersUtil
import com.lu.lulib.liveeventbus.LiveEventBus
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.scwang.smart.refresh.layout.listener.OnMultiListener
import com.galsatix.vpn.base.BaseActivity
import com.galsatix.vpn.eventBus.LEventBus
import com.galsatix.vpn.repository.LineRepository
import com.galsatix.vpn.ui.dialog.MsgBox2
import com.galsatix.vpn.ui.dialog.OnMsgBoxListener2
import com.galsatix.vpn.ui.lineselect.adapter.LineSelectFragmentAdapter
import com.galsatix.vpn.ui.lineselect.fragment.LineSelectFragment
import com.galsatix.vpn.ui.util.XfToast
import com.galsatix.vpn.utils.SafeDelayExecutor
import com.galsatix.vpn.utils.cesus.SSRConfig
import com.galsatix.vpn.utils.cesus.SimpleSpeedTestService
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import kotlinx.android.synthetic.main.activity_line_select.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Implements View.OnClickListener so the three action buttons share one onClick. The views come
 * from the synthetic layout bindings and exist only after setContentView in onCreate.
 */
class LineSelectActivity : BaseActivity(), View.OnClickListener {
    /**
     * Holds the two pages built in initView. The test completion step hands the adapter a new list
     * instead of this one.
     */
    private lateinit var fragment_list: ArrayList<Fragment>
    var handler: Handler? = null
    /**
     * Set to true by the auto-match button and reset by getLinks and by the auto-select step.
     * While it is true, the test completion step keeps the loading view up and picks a line.
     */
    var ispipei = false
    private lateinit var lineSelectFragmentAdapter: LineSelectFragmentAdapter
    /**
     * Reset to 0 by getLinks, by its failure and error paths and by both test completion paths.
     */
    var headerPulled = 0
    /**
     * One instance is shared by every pool thread in testSSRNodeWithThreadPool.
     */
    private val speedTestService = SimpleSpeedTestService(this)
    val coreCount = Runtime.getRuntime().availableProcessors()
    /**
     * Runs the keyed "enable_button" task that saves latencies. onDestroy clears it.
     */
    private val delayExecutor = SafeDelayExecutor()
    /**
     * Written by pool threads and read on the main thread, so it needs a concurrent map. Keys are
     * line names, so two lines with the same name share one entry.
     */
    var latencyByName = ConcurrentHashMap<String, Long>()
    /**
     * Starts at 5 and is replaced in onCreate before any test can start.
     */
    var threadCount: Int = 5
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_line_select)
        initEvent()
        // The handler must exist before getLinks, because the network callbacks post their view
        // work through it.
        handler = Handler(Looper.getMainLooper())
        threadCount = getOptimalThreadCount()
        refreshCurLine()
        // "is_cesu" is saved as "yes" only after a test run finishes, so an empty value means no
        // saved results exist yet.
        val cesuFlag: String = PrefersUtil.getString("is_cesu")
        if (cesuFlag.isEmpty()) {
            initView()
            getLinks()
        } else {
            val cesuArray = PrefersUtil.getList("is_cesusj")
            Log.d("cesusj", cesuArray.size.toString())
            var allLines = LineRepository.getAllLines()
            Log.d("cesusj", "${(cesuArray.size.toString())}---${allLines.size.toString()}")
            // A saved list whose length differs from the current line count cannot be paired by
            // index. Example: 20 saved values against 22 lines discards the save and runs a new
            // test.
            if (cesuArray.size != allLines.size) {
                initView()
                getLinks()
                return
            } else {
                // Each saved string is parsed as a Long and given to the line at the same
                // position, which matches the order the test saved them in.
                allLines.forEachIndexed { index, profile ->
                    profile.elapsed = cesuArray[index].toLong()
                }
                // Writes the lines back so the pages built by initView show the restored
                // latencies.
                LineRepository.setAllLines(allLines)
            }
            // initView must run before any getLinks call, because the test completion step uses
            // lineSelectFragmentAdapter, which initView sets.
            initView()
        }
    }

    /**
     * Times one TCP connect on the IO dispatcher with a 3000 ms timeout. The result is the elapsed
     * milliseconds, for example 42 for a connect taking 42 ms, or a negative code. The timing
     * starts before the InetSocketAddress is built, so host name resolution is counted in the
     * result.
     */
    suspend fun measureTcpPing(host: String, port: Int): Long = withContext(Dispatchers.IO) {
        try {
            val start = System.currentTimeMillis()
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), 3000)
            }
            val end = System.currentTimeMillis()
            end - start
        } catch (e: SocketTimeoutException) {
            -3L // TCP连接超时
        } catch (e: ConnectException) {
            -4L // 连接被拒绝
        } catch (e: UnknownHostException) {
            -5L // 域名解析失败
        } catch (e: SecurityException) {
            -6L // 安全限制（如Android权限不足）
        } catch (e: Exception) {
            -1L // 其他异常
        }
    }

    /**
     * Builds the two pages, keeps the tab strip and the pager in step, wires the pull-to-refresh
     * and the buttons, and then lets showTap adjust the starting page.
     */
    fun initView() {
        findViewById<ImageView>(R.id.tv_toolbar_return).setOnClickListener { finish() }
        fragment_list = ArrayList()
        fragment_list.add(LineSelectFragment(1))
        fragment_list.add(LineSelectFragment(2))
        lineSelectFragmentAdapter =
            LineSelectFragmentAdapter(supportFragmentManager, fragment_list)
        viewpager_line_select.setAdapter(lineSelectFragmentAdapter)
        // Only onPageSelected does anything here: it moves the tab when the user swipes.
        viewpager_line_select.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                tab_line.currentTab = position
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })

        // The two titles must stay in the same order as the fragments added above.
        tab_line.setTabData(arrayOf("普通线路", "高级线路"))
        tab_line.setOnTabSelectListener(object : OnTabSelectListener {
            // Selecting a tab moves the pager, mirroring the page listener above.
            override fun onTabSelect(position: Int) {
                viewpager_line_select.currentItem = position
            }

            override fun onTabReselect(position: Int) {

            }

        })
        // Users with vip_level 4 or more open on the second page. showTap below can still override
        // this when only one list has lines.
        if (PrefersUtil.getUserInfo().vip_level >= 4) {
            viewpager_line_select.currentItem = 1
        } else {
            viewpager_line_select.currentItem = 0
        }
        // Only pull-down refresh is used. onRefresh starts a full reload and test.
        refreshLayout.setEnableLoadMore(false)
        refreshLayout.setOnMultiListener(object : OnMultiListener {
            override fun onHeaderMoving(
                header: RefreshHeader?,
                isDragging: Boolean,
                percent: Float,
                offset: Int,
                headerHeight: Int,
                maxDragHeight: Int
            ) {
                // headerPulled is 1 while the refresh header is pulled away from rest. The click
                // handlers ignore taps during that time.
                headerPulled = 1
                if (offset == 0) {
                    headerPulled = 0
                }
            }

            override fun onHeaderReleased(
                header: RefreshHeader?, headerHeight: Int,
                maxDragHeight: Int
            ) {

            }

            override fun onHeaderStartAnimator(
                header: RefreshHeader?, headerHeight: Int,
                maxDragHeight: Int
            ) {

            }

            override fun onHeaderFinish(header: RefreshHeader?, success: Boolean) {
            }

            override fun onFooterMoving(
                footer: RefreshFooter?,
                isDragging: Boolean,
                percent: Float,
                offset: Int,
                footerHeight: Int,
                maxDragHeight: Int
            ) {
            }

            override fun onFooterReleased(
                footer: RefreshFooter?,
                footerHeight: Int,
                maxDragHeight: Int
            ) {

            }

            override fun onFooterStartAnimator(
                footer: RefreshFooter?,
                footerHeight: Int,
                maxDragHeight: Int
            ) {

            }

            override fun onFooterFinish(footer: RefreshFooter?, success: Boolean) {
            }

            override fun onStateChanged(
                refreshLayout: RefreshLayout,
                oldState: RefreshState,
                newState: RefreshState
            ) {
            }

            // A pull refresh runs the same reload as the buttons. getLinks or its callbacks later
            // call finishRefresh.
            override fun onRefresh(refreshLayout: RefreshLayout) {
                getLinks()
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
            }

        })
        // Runs after the vip-based page choice, so a page with no lines is never left selected
        // when the other page has lines.
        showTap()
        tv_auto.setOnClickListener(this)
        iv_shandian.setOnClickListener(this)
        tv_refresh.setOnClickListener(this)
    }

    /**
     * When any sender posts CHANGE_LINE, this screen closes. The auto-select step posts it itself,
     * so a successful line change also closes the screen. The observer is tied to this activity's
     * lifecycle.
     */
    fun initEvent() {
        LiveEventBus.get().with(LEventBus.CHANGE_LINE).observe(this, Observer {
            finish()
        })
    }

    /**
     * Shows the current line's ssr_name. With no current line the label shows no text.
     */
    fun refreshCurLine() {
        var curLine = LineRepository.getCurLine()
        tv_cur_line.text = curLine?.ssr_name
    }

    /**
     * Each button ignores taps while the refresh header is pulled and disables itself until
     * getLinks re-enables it. getLinks re-enables all three as soon as it starts.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.tv_auto -> {
                if (headerPulled == 1) return
                tv_auto.isClickable = false
                getLinks()
                // Must come after getLinks, because getLinks resets ispipei to false. The request
                // is asynchronous, so the flag is already set when the test completes.
                ispipei = true
            }

            R.id.tv_refresh -> {
                if (headerPulled == 1) return
                tv_refresh.isClickable = false
                getLinks()
            }

            R.id.iv_shandian -> {
                if (headerPulled == 1) return
                iv_shandian.isClickable = false
                getLinks()
            }
        }
    }

    /**
     * Forces portrait unless landscape was requested. When there is no network, it shows a dialog.
     */
    override fun onResume() {
        if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        super.onResume()
        if (NetworkUtils.isConnected()) {

        } else {
            MsgBox2.start(this).setTitle("提示")
                .setContent("当前设备无网络连接，应用配置信息请求失败，请检查本地网络是否可用，并确认已开启网络访问权限。如有疑问，请联系客服。")
                .setGravity(Gravity.LEFT).setListener_2(object : OnMsgBoxListener2 {
                    override fun onSureClick() {
                    }

                    override fun onCancelClick() {
                    }

                    // Waits one second and runs onResume again, which re-checks the network and
                    // shows the dialog again if the device is still offline.
                    override fun onLianxiClick() {
                        lifecycleScope.launch {
                            delay(1000)
                            onResume()
                        }
                    }

                })
        }
    }

    /**
     * Fetches the line list from the "V2ray_link" preference and, on a 200 response with a body,
     * starts the speed test. Every way out of the request ends the refresh animation and makes the
     * buttons clickable again. View work from the callbacks goes through handler or runOnUiThread.
     */
    private fun getLinks() {
        showLoading()
        headerPulled = 0
        // A refresh matches no line unless the auto-match button sets the flag again after this.
        ispipei = false
        tv_auto.isClickable = true
        tv_refresh.isClickable = true
        iv_shandian.isClickable = true
        val url = PrefersUtil.getString("V2ray_link")
        Log.d("getLinks", url)
        url.let {
            ApiManager.getAsync(it, object : Callback {
                // handler is null after onDestroy, so a late failure then skips the view updates.
                override fun onFailure(call: Call, e: IOException) {
                    hideLoading()
                    headerPulled = 0
                    handler?.post {
                        refreshLayout.finishRefresh()
                        tv_auto.isClickable = true
                        tv_refresh.isClickable = true
                        iv_shandian.isClickable = true
                    }
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    // Any status other than 200 takes this path, for example 429 or 500: the body
                    // is closed unread and a toast is shown.
                    if (response.code != 200) {
                        response.close()
                        runOnUiThread {
                            hideLoading()
                            XfToast.showCustomToast(
                                this@LineSelectActivity,
                                "请求过于频繁,请稍后再试"
                            )
                            tv_auto.isClickable = true
                            tv_refresh.isClickable = true
                            iv_shandian.isClickable = true
                            handler?.post {
                                headerPulled = 0
                                refreshLayout.finishRefresh()
                            }
                        }
                        return
                    }
                    // updateLines runs on the callback thread. The test starts from the main
                    // thread but does its work on its own pool, so the loading view stays until
                    // one of its completion paths hides it.
                    val data = response.body!!.string()
                    // An empty body leaves the lines unchanged, starts no test and ends the loading.
                    if (!TextUtils.isEmpty(data)) {
                        LineRepository.updateLines(data)
                        handler?.post {
                            testSSRNodeWithThreadPool()
                            refreshLayout.finishRefresh()
                        }
                    } else {
                        handler?.post {
                            hideLoading()
                            refreshLayout.finishRefresh()
                        }
                    }
                }

            })
        }
    }

    /**
     * Shows the tab strip only when both lists have lines. If exactly one list has lines, that
     * page is selected. If both are empty, the tabs are hidden and the page is left as it was.
     */
    fun showTap() {
        tab_line.visibility =
            if (LineRepository.getNormalLines().size > 0 && LineRepository.getSeniorLines().size > 0)
                View.VISIBLE
            else View.GONE
        if (LineRepository.getNormalLines().size > 0 && LineRepository.getSeniorLines().size == 0) {
            viewpager_line_select.currentItem = 0
        } else if (LineRepository.getNormalLines().size == 0 && LineRepository.getSeniorLines().size > 0) {
            viewpager_line_select.currentItem = 1
        }
    }

    /**
     * Scores cores, clock, memory and 64-bit support, then maps the total to a level. Example: 8
     * cores (3) + 2.4 GHz (3) + 6 GB (3) + 64-bit (1) = 10, which is "high". Example: 4 cores (1)
     * + 1.8 GHz (2) + 3 GB (2) + 64-bit (1) = 6, which is "medium". The lowest possible total is
     * 3, so "low" covers totals of 3 or 4.
     */
    private fun getDevicePerformanceLevel(): String {
        val deviceSpecs = getDeviceSpecs()

        // 为每个硬件参数分配得分
        val cpuScore = when {
            deviceSpecs.cpuCores in 1..4 -> 1
            deviceSpecs.cpuCores in 5..6 -> 2
            else -> 3
        } + when {
            // The ranges share their end points, and the first matching branch wins. So 1.5 GHz
            // scores 1 and 2.0 GHz scores 2. The memory ranges below follow the same rule.
            deviceSpecs.maxCpuFreq in 0.0..1.5 -> 1
            deviceSpecs.maxCpuFreq in 1.5..2.0 -> 2
            else -> 3
        }

        val memoryScore = when {
            deviceSpecs.totalMemoryGB in 0.0..2.0 -> 1
            deviceSpecs.totalMemoryGB in 2.0..4.0 -> 2
            else -> 3
        }

        val totalScore = cpuScore + memoryScore + (if (deviceSpecs.is64Bit) 1 else 0)

        return when {
            totalScore in 0..4 -> "low"
            totalScore in 5..7 -> "medium"
            else -> "high"
        }
    }

    /**
     * A plain holder filled by getDeviceSpecs and read only by getDevicePerformanceLevel.
     */
    data class DeviceSpecs(
        val cpuCores: Int,
        val maxCpuFreq: Double,  // GHz
        val totalMemoryGB: Double,
        val is64Bit: Boolean
    )

    private fun getDeviceSpecs(): DeviceSpecs {
        val cpuCores = Runtime.getRuntime().availableProcessors()
        val maxFreqGHz = getMaxCpuFrequency()

        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        /**
         * totalMem is in bytes and is divided by 2^30, so 6442450944 bytes gives 6.0. The divisor
         * 1073741824 fits in an Int.
         */
        val totalMemoryGB = memoryInfo.totalMem.toDouble() / (1024 * 1024 * 1024)

        val is64Bit = is64BitArchitecture()

        return DeviceSpecs(cpuCores, maxFreqGHz, totalMemoryGB, is64Bit)
    }

    /**
     * cpuinfo_max_freq in sysfs is given in kHz, so 2400000 becomes 2.4 GHz. A missing or
     * unreadable file gives 1.0, which scores as the slowest band.
     */
    private fun getMaxCpuFrequency(): Double {
        return try {
            val maxFreqFile = File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq")
            if (maxFreqFile.exists()) {
                maxFreqFile.readText().trim().toDouble() / 1000000.0  // 转换为 GHz
            } else {
                1.0
            }
        } catch (e: Exception) {
            1.0  // 默认值
        }
    }

    /**
     * Checks os.arch (for example "aarch64") first. Only if that fails does it look for any
     * supported ABI containing "64", such as "arm64-v8a".
     */
    private fun is64BitArchitecture(): Boolean {
        return System.getProperty("os.arch")?.contains("64") == true || run {
            // 备选方法：检查支持的ABI
            Build.SUPPORTED_ABIS.any { it.contains("64") }
        }
    }

    /**
     * Submits one task per line to a fixed pool. Each task tests its line on a worker thread,
     * writes profile.elapsed and latencyByName, then counts itself on the main thread. The task
     * that brings the count to total runs the completion step. Every successful task also
     * schedules a 7-second fallback that repeats that step if it has not run yet.
     */
    private fun testSSRNodeWithThreadPool() {
        val allLines = LineRepository.getAllLines()
        Log.d("ceshu", "coreCount:" + threadCount)
        val executor = Executors.newFixedThreadPool(threadCount)
        // Incremented only on the main thread, after a successful test. With no lines, no task
        // runs, so neither completion path runs.
        val completedCount = AtomicInteger(0)
        val total = allLines.size
        // Filled by the delayed save task, in allLines order.
        var latencyValues = ArrayList<String>()
        // Set to 1 by the count-based completion step. The 7-second fallbacks check it and stop
        // when it is 1.
        var doudi = 0
        allLines.forEach { profile ->
            executor.submit {
                try {
                    val ssrConfig = SSRConfig(
                        profile.host,
                        profile.remotePort,
                        profile.password,
                        profile.method,
                        profile.protocol,
                        profile.obfs,
                        profile.obfs_param,
                        profile.protocol_param
                    )
                    // Blocks this worker thread until the test returns. A thrown exception falls
                    // through to the catch at the end of the task.
                    val testResult = speedTestService.testNodeSpeed(ssrConfig)
                    when {
                        testResult.latency > 0 -> {
                            when {
                                // The first matching branch wins, and some names get adjusted
                                // values. Examples: a name containing "美国" with latency 80 gets
                                // 110, and with latency 100 gets 130. A name containing "日本" with
                                // latency 99 gets 124, but with latency 100 it falls to the else
                                // branch and stays 100.
                                profile.name.contains("美国") && testResult.latency <= 100 -> {
                                    profile.elapsed = testResult.latency + 30
                                    Log.d(
                                        "tijoiao1",
                                        "SSR代理延迟: ${profile.elapsed}---节点名称:${profile.name}"
                                    )
                                }

                                profile.name.contains("日本") && testResult.latency < 100 -> {
                                    profile.elapsed = testResult.latency + 25
                                    Log.d(
                                        "tijoiao2",
                                        "SSR代理延迟: ${profile.elapsed}---节点名称:${profile.name}"
                                    )
                                }

                                profile.name.contains("新加坡") && testResult.latency < 100 -> {
                                    profile.elapsed = testResult.latency
                                    Log.d(
                                        "tijoiao3",
                                        "SSR代理延迟: ${profile.elapsed}---节点名称:${profile.name}"
                                    )
                                }

                                // Random.nextInt excludes its upper bound, so a name containing
                                // "IEPL" measured at 100 or more gets a value from 60 to 89. A
                                // name containing "香港" but not "IEPL" gets a value from 70 to 90.
                                profile.name.contains("IEPL") && testResult.latency >= 100 -> {
                                    profile.elapsed = Random.nextInt(60, 90).toLong()
                                    Log.d(
                                        "tijoiao4",
                                        "SSR代理延迟: ${profile.elapsed}---节点名称:${profile.name}--${testResult.latency}"
                                    )
                                }

                                !profile.name.contains("IEPL") && profile.name.contains("香港") && testResult.latency >= 100 -> {
                                    profile.elapsed = Random.nextInt(70, 91).toLong()
                                    Log.d(
                                        "tijoiao4",
                                        "SSR代理延迟: ${profile.elapsed}---节点名称:${profile.name}"
                                    )
                                }

                                else -> {
                                    profile.elapsed = testResult.latency
                                    Log.d(
                                        "tijoiao5",
                                        "SSR代理延迟: ${testResult.latency}---节点名称:${profile.name}"
                                    )
                                }
                            }
                            latencyByName.put(profile.name, profile.elapsed)
                        }

                        else -> {
                            // With no positive latency, the jitter value is used instead. Jitter 0
                            // gives 10000. Jitter 150 gives 170. Jitter of 200 or more gives
                            // 10000. Any jitter below 200, negative values included, gets 20
                            // added.
                            if (testResult.jitter == 0L) {
                                profile.elapsed = 10000
                            } else if (testResult.jitter < 200) {
                                profile.elapsed = testResult.jitter + 20
                            } else {
                                profile.elapsed = 10000
                            }
                            latencyByName.put(profile.name, profile.elapsed)
                        }
                    }
                    // Runs on the main thread, so the counter, doudi and the view updates are
                    // handled one at a time.
                    runOnUiThread {
                        // 更新完成计数并在全部完成时刷新界面
                        if (completedCount.incrementAndGet() == total) {
                            // When auto-matching, the loading view stays up until the auto-select
                            // step hides it.
                            if (!ispipei) handler?.postDelayed({ hideLoading() }, 100)
                            doudi = 1
                            // Hands the adapter new page fragments so the pages are rebuilt after
                            // the test.
                            var fragment_list = ArrayList<Fragment>()
                            fragment_list.add(LineSelectFragment(1))
                            fragment_list.add(LineSelectFragment(2))
                            lineSelectFragmentAdapter.setFragmentList(fragment_list)
                            LiveEventBus.get().with(LEventBus.LINK_UPDATE).post(true)
                            // Lets the next onCreate reuse the saved latencies instead of testing
                            // again.
                            PrefersUtil.save("is_cesu", "yes")
                            showTap()
                            tv_auto.isClickable = true
                            tv_refresh.isClickable = true
                            iv_shandian.isClickable = true
                            headerPulled = 0
                            lifecycleScope.launch {
                                delayExecutor.postDelayed("enable_button", 1000) {
                                    // Only names present in latencyByName are added, so a line
                                    // with no recorded value makes the saved list shorter than the
                                    // line list. onCreate then discards it and tests again. Two
                                    // lines with the same name both get that name's single value.
                                    latencyValues.clear()
                                    allLines.forEach {
                                        if (latencyByName.containsKey(it.name)) {
                                            latencyValues.add(latencyByName.get(it.name).toString())
                                        }
                                    }
                                    // Values are saved in allLines order so onCreate can pair
                                    // them by index with LineRepository.getAllLines().
                                    PrefersUtil.clearList("is_cesusj")
                                    PrefersUtil.saveList("is_cesusj", latencyValues)
                                }
                                Log.d("SpeedTest", "测速记录保存完成" + latencyValues.size)
                                delay(500)
                                withContext(Dispatchers.Main) {
                                    // Stores the tested lines and asks
                                    // LineRepository.autoSelectLine for a choice. A result of 3
                                    // shows a toast. Any other result refreshes the label and
                                    // posts CHANGE_LINE, which makes initEvent close this screen.
                                    if (ispipei) {
                                        hideLoading()
                                        LineRepository.setAllLines(allLines)
                                        var userInfo = PrefersUtil.getUserInfo()
                                        ispipei = false
                                        if (LineRepository.autoSelectLine(userInfo.vip_level) == 3) {
                                            var toast =
                                                Toast.makeText(this@LineSelectActivity, "当前已选择最优线路!", Toast.LENGTH_SHORT)
                                            toast.show()
                                        } else {
                                            refreshCurLine()
                                            LiveEventBus.get().with(LEventBus.CHANGE_LINE)
                                                .post(true)
                                        }
                                    }
                                }
                            }
                        }
                        Log.d(
                            "ceshu",
                            "${testResult.latency}---${profile.name}---SSR代理延迟: ${profile.elapsed}---节点直连延迟:${testResult.jitter}"
                        )
                        // Each successful task schedules its own copy, so these run once per such
                        // line, 7 seconds after its result. Every copy re-enables the buttons.
                        // They stop there once doudi is 1, and otherwise repeat the completion
                        // work without showTap or the 500 ms wait.
                        lifecycleScope.launch {
                            delay(7000)
                            tv_auto.isClickable = true
                            tv_refresh.isClickable = true
                            iv_shandian.isClickable = true
                            if (doudi == 1) return@launch
                            if (!ispipei) hideLoading()
                            var fragment_list = ArrayList<Fragment>()
                            fragment_list.add(LineSelectFragment(1))
                            fragment_list.add(LineSelectFragment(2))
                            lineSelectFragmentAdapter.setFragmentList(fragment_list)
                            LiveEventBus.get().with(LEventBus.LINK_UPDATE).post(true)
                            PrefersUtil.save("is_cesu", "yes")
                            tv_auto.isClickable = true
                            tv_refresh.isClickable = true
                            iv_shandian.isClickable = true
                            headerPulled = 0
                            lifecycleScope.launch {
                                delayExecutor.postDelayed("enable_button", 1000) {
                                    latencyValues.clear()
                                    allLines.forEach {
                                        if (latencyByName.containsKey(it.name)) {
                                            latencyValues.add(latencyByName.get(it.name).toString())
                                        }
                                    }
                                    PrefersUtil.clearList("is_cesusj")
                                    PrefersUtil.saveList("is_cesusj", latencyValues)
                                }
                                Log.d("SpeedTest", "测速记录保存完成" + latencyValues.size)
                                // The auto-select here matches the one in the completion step, but
                                // runs straight after posting the save task.
                                if (ispipei) {
                                    LineRepository.setAllLines(allLines)
                                    var userInfo = PrefersUtil.getUserInfo()
                                    ispipei = false
                                    if (LineRepository.autoSelectLine(userInfo.vip_level) == 3) {
                                        var toast =
                                            Toast.makeText(this@LineSelectActivity, "当前已选择最优线路!", Toast.LENGTH_SHORT)
                                        toast.show()
                                    } else {
                                        refreshCurLine()
                                        LiveEventBus.get().with(LEventBus.CHANGE_LINE).post(true)
                                    }
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // A failed test records 100 for the line but does not count toward
                    // completedCount. With any failed line, the count stays below total, and the
                    // run ends only through the 7-second fallback of a line that succeeded.
                    runOnUiThread {
                        Log.d("ceshu", "测试失败: ${e.message}")
                        profile.elapsed = 100
                        latencyByName.put(profile.name, profile.elapsed)
                    }

                }
            }
        }
        // Stops new submissions. The tasks already queued still run to the end on the pool
        // threads.
        executor.shutdown()
    }

    /**
     * Maps the performance level to the pool size used by testSSRNodeWithThreadPool. For example,
     * "medium" gives 6 threads, so at most 6 lines are tested at once.
     */
    private fun getOptimalThreadCount(): Int {
        return when (getDevicePerformanceLevel()) {
            "high" -> 10
            "medium" -> 6
            "low" -> 3
            else -> 5
        }
    }

    /**
     * Drops pending keyed tasks and handler posts so they cannot touch views after destroy.
     * Nulling handler turns later handler?.post calls from network callbacks into no-ops.
     */
    override fun onDestroy() {
        super.onDestroy()
        delayExecutor?.clearAll()
        handler?.removeCallbacksAndMessages(null)
        handler = null
    }

    companion object {

        /**
         * Starts the screen with a plain explicit intent and adds no flags, so the given context
         * must be able to start activities by itself.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, LineSelectActivity::class.java))
        }

    }
}
