/*
 * Hosts three bottom tabs and reruns the startup checks on every resume. A tab click goes through
 * switchFragment(index), which swaps the text label for an SVGA animation, toggles two
 * backgrounds, then shows, hides or adds fragments tagged by class name; currentFragmentTag tracks
 * the visible one. onResume() calls changeNotice(). On a first launch (empty is_first), that call
 * feeds AppDataLoader.loadState into changeNoticeState() and arms a 12 s retry timer; otherwise it
 * refreshes lines, fetches the notice and lets changeNoticeRun() decide whether to show it.
 * checkNotice() chains the notice dialog into the red-packet check.
 */
package com.galsatix.vpn.ui.activity

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewStub
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ToastUtils
import com.jalderio.vpn.R
import com.jalderio.vpn.http.ApiManager
import com.jalderio.vpn.http.RxSchedulers
import com.jalderio.vpn.http.apiservice.UserApiService
import com.jalderio.vpn.util.PrefersUtil
import com.lu.lulib.liveeventbus.LiveEventBus
import com.opensource.svgaplayer.SVGADrawable
import com.opensource.svgaplayer.SVGAImageView
import com.opensource.svgaplayer.SVGAParser
import com.opensource.svgaplayer.SVGAVideoEntity
import com.galsatix.vpn.base.BaseActivity
import com.galsatix.vpn.bean.BaseMo
import com.galsatix.vpn.eventBus.LEventBus
import com.galsatix.vpn.http.ApiService
import com.galsatix.vpn.repository.LineRepository
import com.galsatix.vpn.ui.dialog.MsgBox2
import com.galsatix.vpn.ui.dialog.NoticeDialog
import com.galsatix.vpn.ui.dialog.OnMsgBoxListener2
import com.galsatix.vpn.ui.dialog.TuiGuangGetDialog
import com.galsatix.vpn.ui.fragment.LinkFragment
import com.galsatix.vpn.ui.fragment.MineFragment
import com.galsatix.vpn.ui.shop.fragment.ShopFragment
import com.galsatix.vpn.ui.tuiguang.module.TuiGuangRePacketMo
import com.galsatix.vpn.ui.util.XfToast
import com.galsatix.vpn.utils.AppDataLoader
import io.reactivex.functions.Consumer
import java.util.Calendar
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Acts as its own click listener, so the three tab labels share onClick(), which maps view ids to
 * tab indices 0 to 2.
 */
class MainActivity : BaseActivity(), View.OnClickListener {


    /**
     * Holds the dialog built by the latest checkNotice() call that had notice content; each such
     * call replaces it.
     */
    var noticeDialog: NoticeDialog? = null
    /**
     * Set by the ViewStub inflate listener; initMainView() skips inflating and wiring the tab
     * click listeners once it is true.
     */
    var isInflate = false
    /**
     * buttonList, buttonSvgaList, fragmentList and animationList are parallel lists indexed by tab
     * (0 link, 1 shop, 2 mine), and switchFragment(index) reads all four with the same index, so
     * their order must match.
     */
    val buttonList: ArrayList<TextView> = ArrayList()
    val buttonSvgaList: ArrayList<SVGAImageView> = ArrayList()
    val fragmentList: ArrayList<Class<*>> = ArrayList()
    /**
     * Paths without folder or extension: playSVGA() turns "main_menu/tabbarHome" into
     * "svga/main_menu/tabbarHome.svga".
     */
    val animationList: ArrayList<String> = arrayListOf(
        "main_menu/tabbarHome",
        "main_menu/tabbarStore",
        "main_menu/tabbarMyCenter"
    )
    /**
     * Created lazily on the first playSVGA() call and reused for every later animation.
     */
    var mFSVGAParse: SVGAParser? = null
    /**
     * Last tab picked by a click; chognshi() reads it to redo the shop tab after the network comes
     * back.
     */
    var tabnum = 0
    /**
     * Set only after a Complete load with an empty adState. The 12 s check in startLoadTimeout()
     * reads it to decide whether to show the retry dialog.
     */
    var isFirstLoadDone: Boolean = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_new)

        // The listener is registered before initMainView() so that the inflate() there flips
        // isInflate.
        findViewById<ViewStub>(R.id.main_view).setOnInflateListener { stub, inflated ->
            isInflate = true
        }
        initMainView()
        initEvent()

    }

    /**
     * Each call launches its own coroutine in lifecycleScope that waits 12 s. If no first load has
     * completed by then, it hides the overlay and shows a retry dialog. The sure button reloads
     * with loadData(0) and arms a fresh 12 s wait, so every retry gets its own timer.
     */
    fun startLoadTimeout() {
        lifecycleScope.launch {
            delay(12000L)
            if (!isFirstLoadDone) {
                hideLoading()
                MsgBox2.start(this@MainActivity).setTitle("提示")
                    .setContent("网络连接很慢，请检查网络重试，或者关闭其他vpn")
                    .setButtonSure("重试")
                    .setGravity(Gravity.LEFT).hideContactButton()
                    .setListener_2(object : OnMsgBoxListener2 {
                        override fun onSureClick() {
                            AppDataLoader.loadData(0)
                            startLoadTimeout()
                        }

                        override fun onCancelClick() {

                        }

                        override fun onLianxiClick() {

                        }

                    })
            }
        }
    }


    /**
     * Must run once, from onCreate: each call appends to the tab lists. It ends by opening tab 0,
     * which needs fragmentList already filled.
     */
    private fun initMainView() {
        if (!isInflate) {
            findViewById<ViewStub>(R.id.main_view).inflate()
            findViewById<TextView>(R.id.tv_main_mine).setOnClickListener(this)
            findViewById<TextView>(R.id.tv_main_link).setOnClickListener(this)
            findViewById<TextView>(R.id.tv_main_shop).setOnClickListener(this)
        }
        // These lookups run whether or not the stub was inflated here, so the tab views must
        // already be in the hierarchy.
        buttonList.add(findViewById(R.id.tv_main_link))
        buttonList.add(findViewById(R.id.tv_main_shop))
        buttonList.add(findViewById(R.id.tv_main_mine))
        buttonSvgaList.add(findViewById(R.id.svga_link))
        buttonSvgaList.add(findViewById(R.id.svga_shop))
        buttonSvgaList.add(findViewById(R.id.svga_mine))

        // An empty is_first means no first load has completed yet. changeNoticeState() writes "0"
        // later and sets auto mode 3 again at that point.
        var isFirstFlag = PrefersUtil.getString("is_first")
        if (isFirstFlag.isEmpty()) {
            PrefersUtil.setAutoMode(3)
        }


        fragmentList.add(LinkFragment::class.java)
        fragmentList.add(ShopFragment::class.java)
        fragmentList.add(MineFragment::class.java)
        switchFragment(0)
    }

    /**
     * A null view or an unknown id matches no branch and does nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_main_link -> {
                tabnum = 0
                switchFragment(0)
            }
            R.id.tv_main_shop -> {
                tabnum = 1
                switchFragment(1)
                // The post happens on every shop tap, even when the shop tab is already showing,
                // so listeners on GETLIST can reload each time.
                LiveEventBus.get().with(LEventBus.GETLIST, Boolean::class.java).post(true)
            }
            R.id.tv_main_mine -> {
                tabnum = 2
                switchFragment(2)
            }
        }
    }

    /**
     * Any post to HIDE_LODING, true or false, hides the overlay while this activity is observing.
     */
    fun initEvent() {
        LiveEventBus.get().with(LEventBus.HIDE_LODING, Boolean::class.java)
            .observe(this, object : Observer<Boolean> {
                override fun onChanged(t: Boolean?) {
                    hideLoading()
                }

            })
    }

    /**
     * With no stored notice or empty content, this goes straight to the red-packet check.
     * Otherwise it shows the notice and runs the check only from the dialog's onClose, so the two
     * popups appear one after the other.
     */
    fun checkNotice() {
        if (PrefersUtil.getNotice() == null || PrefersUtil.getNotice().content.isNullOrEmpty()) {
            checkTuiGuangRedPackage()
        } else {
            noticeDialog = NoticeDialog(this, PrefersUtil.getNotice().content)
            noticeDialog?.setCallBack(object : NoticeDialog.NoticeCallBack {
                override fun onClose() {
                    checkTuiGuangRedPackage()
                }

            })
            noticeDialog?.show()
        }
    }

    /**
     * Requests redPacketsList(0) on the io scheduler with results on main. A successful response
     * with at least one entry opens TuiGuangGetDialog; the error consumer does nothing.
     */
    fun checkTuiGuangRedPackage() {
        val subscribe = ApiManager.getInstance().getService(UserApiService::class.java)
            .redPacketsList(0).compose(RxSchedulers.io_main()).compose(bindToLife())
            .subscribe(object : Consumer<BaseMo<ArrayList<TuiGuangRePacketMo>>> {
                override fun accept(baseMo: BaseMo<ArrayList<TuiGuangRePacketMo>>) {
                    if (baseMo.code) {
                        if (baseMo.data!!.size > 0) {
                            TuiGuangGetDialog(this@MainActivity).show()
                        }
                    }
                    Log.e("checkTuiGuangRedPackage", baseMo.msg!!)
                }

            }, object : Consumer<Throwable?> {
                override fun accept(throwable: Throwable?) {
                }
            })

        compositeDisposable?.add(subscribe)
    }


    /**
     * Class name of the fragment now shown; null before the first switch, and cleared by
     * chognshi() to force the shop tab to be redone.
     */
    private var currentFragmentTag: String? = null

    /**
     * index must be 0, 1 or 2. Example with index 1: the shop label becomes invisible, svga_shop
     * becomes visible and animates, the link and mine labels show with their animations stopped,
     * and background_2 replaces background_1.
     */
    fun switchFragment(index: Int) {
        for (i in buttonList.indices) {
            if (i == index) {
                buttonList[i].visibility = View.INVISIBLE
                buttonSvgaList[i].visibility = View.VISIBLE
                // playSVGA() also starts the animation once the asset is decoded, so the animation
                // starts after decoding even if this call comes first.
                playSVGA(buttonSvgaList[i], animationList[i])
                buttonSvgaList[i].startAnimation()
            } else {
                buttonList[i].visibility = View.VISIBLE
                buttonSvgaList[i].visibility = View.INVISIBLE
                buttonSvgaList[i].stopAnimation()
            }

        }
        if (index != 0) {
            var layout = findViewById<ConstraintLayout>(R.id.background_1)
            layout.visibility = View.INVISIBLE
            layout = findViewById(R.id.background_2)
            layout.visibility = View.VISIBLE
        } else {
            var layout = findViewById<ConstraintLayout>(R.id.background_1)
            layout.visibility = View.VISIBLE
            layout = findViewById(R.id.background_2)
            layout.visibility = View.INVISIBLE
        }
        switchFragment(fragmentList[index])

    }

    /**
     * Decodes the asset through the shared parser and starts the animation only in onComplete;
     * onError leaves the view as it was.
     */
    fun playSVGA(svgaView: SVGAImageView, animation: String) {
        if (mFSVGAParse == null) {
            mFSVGAParse = SVGAParser(this);
        }
        mFSVGAParse!!.decodeFromAssets("svga/$animation.svga", object : SVGAParser.ParseCompletion {
            override fun onComplete(svgaVideoEntity: SVGAVideoEntity) {
                svgaView.setImageDrawable(SVGADrawable(svgaVideoEntity))
                svgaView.startAnimation()
            }

            override fun onError() {}
        })
    }

    /**
     * Tags are class names, so each tab is created once with newInstance() and afterwards only
     * hidden or shown. The early return skips the whole transaction when the requested tab is
     * already current.
     */
    private fun switchFragment(fragment: Class<*>) {
        if (currentFragmentTag != null && fragment.name == currentFragmentTag) {
            return
        }
        val transaction = supportFragmentManager.beginTransaction()
        if (currentFragmentTag != null) {
            if (currentFragmentTag == fragment.name) {
                return
            }
            val hideFragment = supportFragmentManager.findFragmentByTag(currentFragmentTag)
            if (hideFragment != null) {
                transaction.hide(hideFragment)
            }
        }
        var showFragment = supportFragmentManager.findFragmentByTag(fragment.name)

        if (showFragment == null) {
            try {
                // newInstance() needs a public no-arg constructor; any failure is only printed and
                // nothing is added.
                showFragment = fragment.newInstance() as Fragment?
                transaction.add(R.id.fragment_group, showFragment!!, fragment.name)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            // When an existing fragment is reused, every other tab's fragment is hidden too. This
            // covers a null currentFragmentTag after chognshi(), when the current fragment was not
            // hidden above.
            transaction.show(showFragment)
            for (i in fragmentList.indices) {
                if (fragmentList[i].name != fragment.name) {
                    val tempFragment =
                        supportFragmentManager.findFragmentByTag(fragmentList[i].name)
                    if (tempFragment != null) {
                        transaction.hide(tempFragment)
                    }
                }
            }
        }
        currentFragmentTag = fragment.name
        // Runs the transaction synchronously, so later findFragmentByTag calls see it, and does
        // not throw if state was already saved.
        transaction.commitNowAllowingStateLoss()
    }

    /**
     * Any orientation other than landscape is forced to portrait before super.onResume(). Each
     * resume then reruns changeNotice() and the token refresh. When offline, it shows a dialog
     * whose contact button re-checks through chognshi().
     */
    override fun onResume() {
        if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        super.onResume()
        changeNotice()

        shuaxinToken()
        if (!NetworkUtils.isConnected()) {
            MsgBox2.start(this).setTitle("提示")
                .setContent("当前设备无网络连接，应用配置信息请求失败，请检查本地网络是否可用，并确认已开启网络访问权限。如有疑问，请联系客服。")
                .setGravity(Gravity.LEFT)
                .setListener_2(object : OnMsgBoxListener2 {
                    override fun onSureClick() {

                    }

                    override fun onCancelClick() {
                    }

                    override fun onLianxiClick() {
                        lifecycleScope.launch {
                            chognshi()
                        }

                    }
                })
        }

    }

    /**
     * exitTime starts at 0, so the first press always shows the toast. Example: a press at T
     * toasts and sets exitTime to T; a press at T+1500 is within 2000 ms, so it posts STOP_SERVICE
     * and ends the process; a press at T+2500 would toast again and reset exitTime.
     */
    override fun onBackPressed() {
        if (System.currentTimeMillis() - exitTime > 2000) {
            ToastUtils.showShort(
                getString(
                    R.string.left_right, "再按就退出", getString(
                        R.string.left_right,
                        getString(com.lu.lulib.R.string.app_name), "了!"
                    )
                )
            )
            exitTime = System.currentTimeMillis()
        } else {
            LiveEventBus.get()
                .with(LEventBus.STOP_SERVICE).post(true)
            System.exit(0)
            moveTaskToBack(false)
            super.onBackPressed()
        }
    }

    /**
     * Calls refreshToken() and only logs success, failure or error; nothing here reads the
     * returned value.
     */
    fun shuaxinToken() {
        val subscribe = ApiManager.getInstance().getService(UserApiService::class.java)
            .refreshToken().compose(RxSchedulers.io_main()).compose(bindToLife())
            .subscribe(object : Consumer<BaseMo<String>?> {
                override fun accept(baseMo: BaseMo<String>?) {
                    if (baseMo != null && baseMo.code) {
                        Log.d("shuaxinToken", "refreshToken->success")

                    } else {
                        Log.d("shuaxinToken", "refreshToken->failed,msg=" + baseMo?.msg)
                    }
                }
            }, object : Consumer<Throwable?> {
                override fun accept(throwable: Throwable?) {
                    Log.d("shuaxinToken", "refreshToken->error,e=" + throwable)
                }
            })

        compositeDisposable?.add(subscribe)
    }


    /**
     * Re-checks connectivity. If still offline, it shows the same dialog again, whose contact
     * button calls chognshi() again. Once online, it shows a toast and, if the shop tab was last
     * clicked, clears currentFragmentTag so switchFragment(1) skips its early return and reruns
     * the show/hide transaction.
     */
    fun chognshi() {
        if (!NetworkUtils.isConnected()) {
            MsgBox2.start(this).setTitle("提示")
                .setContent("当前设备无网络连接，应用配置信息请求失败，请检查本地网络是否可用，并确认已开启网络访问权限。如有疑问，请联系客服。")
                .setGravity(Gravity.LEFT)
                .setListener_2(object : OnMsgBoxListener2 {
                    override fun onSureClick() {

                    }

                    override fun onCancelClick() {
                    }

                    override fun onLianxiClick() {
                        lifecycleScope.launch {
                            chognshi()
                        }
                    }
                })
        } else {
            XfToast.showCustomToast(this, "网络已恢复")
            if (tabnum == 1) {
                currentFragmentTag = null
                switchFragment(1)
            }
        }
    }

    /**
     * Fetches the notice inside a coroutine. On a successful response whose code is true, it
     * stores body.data. If the content differs from the stored one, it first resets is_notice to
     * 0, so changeNoticeRun() shows it even if a notice was already shown today. An unsuccessful
     * response removes the "notice" preference. Exceptions are only logged and leave the stored
     * notice as it was.
     */
    suspend fun jianchaNotice() {

        Log.d(
            TAG, "getNotice"
        )
        try {
            val response =
                ApiManager.getInstance().getService(ApiService::class.java).getNotice()
            if (response.isSuccessful) {
                val body = response.body()
                if (body != null && body.code) {
                    Log.d(
                        TAG, "getNotice->success,notice=" + body.data
                    )
                    // Example: stored content "A" and server content "B" differ, so is_notice
                    // becomes 0 and isNewDay() returns true. With no stored notice, null also
                    // differs from any non-null content.
                    if (PrefersUtil.getNotice()?.content != body.data?.content) {
                        PrefersUtil.save("is_notice", 0L)
                    }
                    PrefersUtil.saveNotice(body.data)
                } else {
                    Log.d(
                        TAG, "getNotice->failed,notice=" + body?.msg
                    )
                }
            } else {
                Log.d(
                    TAG, "getNotice->error,notice=" + response
                )
                PrefersUtil.remove("notice")
            }
        } catch (e: Exception) {
            Log.d(
                TAG, "getNotice  " + e
            )
        }
    }

    /**
     * On a first launch this collects load states and arms the retry timer. Otherwise it refreshes
     * lines for a saved user and runs the notice flow; a null user skips only the line refresh.
     */
    fun changeNotice() {
        var isFirstFlag = PrefersUtil.getString("is_first")
        if (isFirstFlag.isNullOrEmpty()) {
            // launchWhenStarted suspends collection while the activity is below STARTED, and
            // collectLatest cancels handling of an older state when a newer one arrives.
            lifecycleScope.launchWhenStarted {
                AppDataLoader.loadState.collectLatest {
                    changeNoticeState(it)
                }
            }
            startLoadTimeout()
        } else {
            var userInfo = PrefersUtil.getUserInfo()
            if (userInfo != null) {
                LineRepository.updateLines()
                LineRepository.checkLastLine(userInfo.vip_level)
            }
            // Both calls run in order in one coroutine, so a notice change that resets is_notice
            // is seen by changeNoticeRun().
            lifecycleScope.launch {
                jianchaNotice()
                changeNoticeRun()
            }
        }
    }


    /**
     * Time of the last back press that showed the exit toast; 0 until then.
     */
    private var exitTime: Long = 0

    /**
     * A stored 0 means no time was ever saved and counts as new. Otherwise the Calendar fields use
     * the default time zone. Example: last 23:50 and now 00:10 the next day give different days of
     * the year, so the result is true; last 08:00 and now 22:00 on the same date give false.
     */
    fun isNewDay(lastTime: Long, currentTime: Long): Boolean {
        if (lastTime == 0L) {
            return true
        }
        val lastCalendar = Calendar.getInstance()
        lastCalendar.timeInMillis = lastTime

        val currentCalendar = Calendar.getInstance()
        currentCalendar.timeInMillis = currentTime

        // 比较年份和一年中的天数
        return !(lastCalendar.get(Calendar.YEAR) == currentCalendar.get(Calendar.YEAR) &&
                lastCalendar.get(Calendar.DAY_OF_YEAR) == currentCalendar.get(Calendar.DAY_OF_YEAR))
    }

    companion object {
        private const val TAG = "MainActivity"
        var tag = "VPN"

        /**
         * Starts the activity with a plain explicit intent, with no extras or flags.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, MainActivity::class.java))
        }
    }


}
