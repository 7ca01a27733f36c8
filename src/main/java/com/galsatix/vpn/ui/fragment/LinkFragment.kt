/*
 * Runs the main connect screen: one animated switch turns a VPN service on and off through a bound
 * service context, and the same screen shows the user's remaining time and transfer, the current
 * line and a banner list. A tap on a stopped switch starts a node check for the current line and
 * may refresh the user info. It then goes through Android VPN consent, and serviceLoad calls use
 * on the bound service with the profile id; stopping calls use(-1). The field state (1 connecting,
 * 2 connected, 3 stopping, 4 stopped) is written only by refreshLinkState, which also queues the
 * switch animations and, on connect, starts the success and usage report timers. Observers
 * registered in initEvent react to line changes, login, logout, quota exhaustion and stop
 * requests. Messages 1 and 2 sent through sendMsg refresh the mode label and retry the user info
 * fetch.
 */
package com.galsatix.vpn.ui.fragment

import android.app.Activity
import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.CountDownTimer
import android.os.Handler
import android.os.Message
import android.os.RemoteException
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.NetworkUtils
import com.jalderio.svpn.ServiceBoundContext
import com.jalderio.svpn.ShadowsocksApplication
import com.jalderio.svpn.database.Profile
import com.jalderio.svpn.job.SSRSubUpdateJob
import com.jalderio.vpn.R
import com.jalderio.vpn.http.ApiManager
import com.jalderio.vpn.http.RxSchedulers
import com.jalderio.vpn.http.apiservice.UserApiService
import com.jalderio.vpn.util.PrefersUtil
import com.lu.lulib.liveeventbus.LiveEventBus
import com.opensource.svgaplayer.SVGACallback
import com.opensource.svgaplayer.SVGADrawable
import com.opensource.svgaplayer.SVGAImageView
import com.opensource.svgaplayer.SVGAParser
import com.opensource.svgaplayer.SVGAVideoEntity
import com.galsatix.vpn.base.BaseFragment
import com.galsatix.vpn.bean.BannerMo
import com.galsatix.vpn.bean.BaseMo
import com.galsatix.vpn.bean.UserInfoMo
import com.galsatix.vpn.constants.Constants
import com.galsatix.vpn.eventBus.LEventBus
import com.galsatix.vpn.repository.LineRepository
import com.galsatix.vpn.ui.activity.AdExChangeActivity
import com.galsatix.vpn.ui.activity.NavigationActivity
import com.galsatix.vpn.ui.activity.ShareActivity
import com.galsatix.vpn.ui.activity.NewSplashActivity
import com.galsatix.vpn.ui.activity.WebActivity
import com.galsatix.vpn.ui.dialog.AllQukDialog
import com.galsatix.vpn.ui.dialog.VipTimeOutDialog
import com.galsatix.vpn.ui.lineselect.activity.LineSelectActivity
import com.galsatix.vpn.ui.util.UserInfoUtil
import com.galsatix.vpn.ui.util.Utils
import com.galsatix.vpn.ui.util.XfToast
import com.galsatix.vpn.ui.welfare.WelfareActivity
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.fragment_link.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import java.util.Timer
import java.util.TimerTask

/**
 * The fragment is its own click listener, so the line, mode, welfare and switch views all route
 * through onClick.
 */
class LinkFragment : BaseFragment(), View.OnClickListener {

    override fun getLayoutId(): Int {
        return R.layout.fragment_link
    }

    /**
     * Created on the first attachService call and reused on every re-attach, including those after
     * a binder death.
     */
    private val callback by lazy {
        LinkServiceCallback()
    }

    /**
     * Each value is the base name of an asset file svga/<name>.svga loaded by cachedSvga. IDLE and
     * CONNECTING replace whatever is playing at once. Connected and SUCCESS are queued and start
     * only when the current animation loops.
     */
    object SVGAAnimation {
        const val IDLE = "awaiting"
        const val CONNECTING = "connecting"
        const val Connected = "connected"
        const val SUCCESS = "successfully"
    }

    /**
     * A new dialog is built on every tap of the mode row and replaces the previous reference.
     */
    var allQuk: AllQukDialog? = null
    /**
     * Only one countdown is kept. startUserTimer cancels the old one before making a new one, and
     * both onDestroyView and onDestroy cancel it.
     */
    var countDownTimer: CountDownTimer? = null
    /**
     * Set back to 0 in onResume just before jianchevpn runs, so each resume gets a fresh round of
     * rechecks.
     */
    var vpnRecheckCount = 0

    //0: 启动延时未结束  1: 可直接连接
    var linkReady = 0

    /**
     * Starts binding with the shared callback. It is called from initView, from binderDied and
     * from the recovery branch of startSSR.
     */
    private fun attachService() {
        mServiceBoundContext.attachService(callback)


    }

    /**
     * Built in onAttach, which runs before initView, onStart and every other user of this field.
     */
    private lateinit var mServiceBoundContext: ServiceBoundContext


    /**
     * The anonymous subclass holds the only reactions to binding events. Once the binding is up,
     * onServiceConnected syncs the switch with the service's real state.
     */
    override fun onAttach(context: Context) { //绑定服务开关
        super.onAttach(context)
        mServiceBoundContext = object : ServiceBoundContext(context) {
            override fun onServiceConnected() {
                updateState()
            }

            // Steps run in order: drop the dead binding, ask the application to recover, then bind
            // again with the same callback.
            override fun binderDied() {
                Log.e(TAG, "service died")
                detachService()
                ShadowsocksApplication.apps.crashRecovery()
                attachService()
            }

            override fun onServiceDisconnected() {
            }
        }
    }


    /**
     * Reads the remote state and passes the number straight to refreshLinkState, so it is read
     * with the same 1 to 4 codes. With no binder nothing changes. A RemoteException is logged and
     * the shown state stays as it was.
     */
    private fun updateState(resetConnectionTest: Boolean = true) {
        if (mServiceBoundContext.bgService != null) {
            try {
                refreshLinkState(mServiceBoundContext.bgService!!.state)
            } catch (e: RemoteException) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Counts availableTime milliseconds down in 1 s ticks, calling refreshUserTime on every tick
     * and once more at the end. refreshUserTime reads userInfoMo.availableTime, not
     * millisUntilFinished, so the text changes only when userInfoMo is replaced. With zero or a
     * negative time the CountDownTimer finishes at once, and onFinish runs the refresh.
     */
    fun startUserTimer(availableTime: Long) {
        if (countDownTimer != null) {
            countDownTimer!!.cancel()
        }
        refreshUserTime()
        countDownTimer = object : CountDownTimer(availableTime, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                refreshUserTime()
            }

            override fun onFinish() {
                refreshUserTime()
            }
        }
        countDownTimer!!.start()
    }


    /**
     * Does nothing while userInfoMo is null. The positive branch splits milliseconds into whole
     * days, hours and minutes and leaves out any part that is zero. For example, 90,061,000 ms
     * gives days 1, hours 25 - 24 = 1, minutes 1501 - 1440 - 60 = 1, which shows as 1天1时1分. Under
     * one minute the time part is empty.
     */
    fun refreshUserTime() {
        if (userInfoMo != null) {
            if (userInfoMo!!.availableTime > 0) {
                val days =
                    userInfoMo!!.availableTime / 1000 / 60 / 60 / 24
                val hours =
                    userInfoMo!!.availableTime / 1000 / 60 / 60 - days * 24
                val minutes =
                    userInfoMo!!.availableTime / 1000 / 60 - days * 24 * 60 - hours * 60

                var time = ""
                if (days > 0) time = time + "" + days + "天"
                if (hours > 0) time = time + "" + hours + "时"
                if (minutes > 0) time = time + "" + minutes + "分"

                tv_line_time.text = "剩余时长:$time"
            } else {
                // Zero or negative time adds 7 days (604,800,000 ms) before dividing. For example,
                // -86,400,000 ms gives 518,400,000 / 86,400,000 = 6 days, and exactly 0 gives 7.
                val days =
                    (userInfoMo!!.availableTime + 1000 * 60 * 60 * 24 * 7) / 1000 / 60 / 60 / 24
                tv_line_time.text = days.toString() + "天后赠送免费时长"
            }
            // Integer division truncates toward zero. Anything under one full day, including zero
            // and negative values, gets the highlight color; one day or more is white.
            if (userInfoMo!!.availableTime / 1000 / 60 / 60 / 24 < 1) {
                tv_line_time.setTextColor(
                    ContextCompat.getColor(
                        context!!,
                        R.color.color_ffea00
                    )
                )
            } else {
                tv_line_time.setTextColor(
                    ContextCompat.getColor(
                        context!!,
                        R.color.white
                    )
                )
            }
        }
    }

    /**
     * Always replaces userInfoMo, even with null. A null argument leaves every view as it was. A
     * non-null one restarts the countdown and rewrites the ID, transfer and VIP labels.
     */
    fun refreshUserUI(userInfo: UserInfoMo?) {
        this.userInfoMo = userInfo
        Log.d(TAG1, "refreshUserUI--------->")
        if (userInfoMo != null) {
            Log.d(TAG1, "refreshUserUI,userInfoMo=" + userInfoMo!!.toString())
            val info = userInfoMo!!
            tv_user_id.text = "ID:" + info.id
            startUserTimer(info.availableTime)
            // Transfer labels work like this: 100 GB or more shows as unlimited, 1 GB up to 100 GB
            // shows GB with one decimal, and anything less shows the MB field with one decimal.
            // For example, 0.5 GB falls to the MB label.
            if (info.availableTransferGB >= 100) {
                tv_transfer.text = "无限流量"
            } else if (info.availableTransferGB >= 1) {
                tv_transfer.text = "剩余流量:" + String.format("%.1f", info.availableTransferGB) + "GB"
            } else {
                tv_transfer.text = "剩余流量:" + String.format("%.1f", info.availableTransferMB) + "MB"
            }
            // vip_level 1 maps to index 0. All the config arrays are indexed directly, so
            // vip_level must be at least 1 and inside their bounds. Set 1 is used while time
            // remains and set 2 once it has run out.
            val index = info.vip_level - 1
            tv_line_type.text = Constants.VipConfig.vip_line_type_configs[index]
            if (info.availableTime > 0) {
                tv_vip_type.text = Constants.VipConfig.vip_vip_type_configs_1[index]
                tv_vip_type.background = ContextCompat.getDrawable(
                    context!!,
                    Constants.VipConfig.vip_vip_type_back_configs_1[index]
                )
            } else {
                tv_vip_type.text = Constants.VipConfig.vip_vip_type_configs_2[index]
                tv_vip_type.background = ContextCompat.getDrawable(
                    context!!,
                    Constants.VipConfig.vip_vip_type_back_configs_2[index]
                )
            }
        }
    }


    /**
     * Each counter and timer pair drives one report: check_num with timerUse for usage, then
     * start, success and end. Callers reset the counter to 1. Each request adds one, and the timer
     * cancels itself once the counter passes 3, so a round sends at most three requests.
     */
    var check_num = 1

    var timerUse: Timer? = null


    var check_start_num = 1

    var timerStart: Timer? = null


    var check_success_num = 1

    var timerSuccess: Timer? = null


    var check_end_num = 1

    var timerEnd: Timer? = null


    //2: 已连接
    fun isRunning(): Boolean {
        // Only the connected code counts. Connecting (1) and stopping (3) both read as not
        // running.
        return state == 2
    }

    /**
     * Taps inside the first 1500 ms are deferred through linkReady. Message 1 after 500 ms fills in
     * the acceleration mode label.
     */
    override fun initView(view: View) {
        ll_line_change.setOnClickListener(this)
        ll_line_mode.setOnClickListener(this)
        tv_fuli.setOnClickListener(this)
        svga_link.setOnClickListener(this)
        // Preloading all four animations lets the later playSvga calls usually hit the cache and
        // swap drawables at once.
        cachedSvgas()
        linkReady = 0

        // Only onRepeat does work. Each time the current animation completes a loop, onSVGARepeat
        // plays the next queued one.
        svga_link.callback = object : SVGACallback {
            override fun onStep(frame: Int, percentage: Double) {
            }

            override fun onPause() {
            }

            override fun onFinished() {
            }

            override fun onRepeat() {
                onSVGARepeat()
            }
        }
        SSRSubUpdateJob.schedule()
        attachService()
        // The switch shows idle until the bound service reports its real state through
        // updateState.
        refreshLinkState(4)

        //剩余时长
        userInfoMo = PrefersUtil.getUserInfo()
        refreshUserUI(PrefersUtil.getUserInfo())
        refreshCurLine()
        initBanner()
        getBannerList()
        // Nothing shown clears this flag, so after the first initView every onResume refreshes the
        // user UI.
        isFirstin = true
        // Message 1 after 500 ms goes to msgManagement, which calls refreshAutoMode.
        sendMsg(1, 500)
        lifecycleScope.launch {
            delay(1500)
            linkReady = 1
        }

        if (isRunning()) {
            refreshLinkState(2)
        }

    }

    /**
     * Assigned in initBanner, which initView calls before getBannerList, and that later notifies
     * it.
     */
    lateinit var linkBannerAdapter: LinkBannerAdapter
    private val bannerList = ArrayList<BannerMo>();
    private fun initBanner() {
        linkBannerAdapter = LinkBannerAdapter(context!!, bannerList);
        lv_banners.adapter = linkBannerAdapter;
        // The click position indexes bannerList directly, so the adapter must show that list in
        // the same order.
        lv_banners.setOnItemClickListener { _, _, i, _ ->
            onBannerClick(bannerList.get(i));
        }
    }

    /**
     * Navigation 0 and 3 both open a web page with the banner's title and url; 1, 2 and 4 open
     * fixed screens. Any other value does nothing.
     */
    private fun onBannerClick(bannerMo: BannerMo) {
        when (bannerMo.navigation) {
            0 -> {//网页
                WebActivity.start(context!!, bannerMo.title, bannerMo.url);
            }
            1 -> {//广告兑换月卡
                AdExChangeActivity.start(context!!)
            }
            2 -> {//分享
                ShareActivity.start(context!!);
            }
            3 -> {
                WebActivity.start(context!!, bannerMo.title, bannerMo.url);
            }
            4 -> {
                NavigationActivity.start(context!!);
            }
        }
    }

    /**
     * Message 2 is sent only by getUserInfo after a failed fetch. Because each failure schedules
     * another, user info is retried every 15 s until one fetch succeeds. Other codes are ignored.
     */
    override fun msgManagement(message: Message?) {
        when (message?.what) {
            //刷新加速模式
            1 -> {

                refreshAutoMode()
            }
            //重新获取用户信息
            2 -> {

                getUserInfo()
            }

        }
    }

    //1 连接中  2 已连接  3 停止中  4 已停止
    private var state = 4
    /**
     * With linkReady 0 the tap is deferred: loading shows, and one second later the click is
     * replayed. That replay runs before linkReady is set to 1, so it is deferred once more, and the
     * real toggle happens about two seconds after the tap.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            //线路切换
            R.id.ll_line_change -> {
                // Line selection needs loaded user info; without it only a toast is shown.
                if (userInfoMo != null) {
                    LineSelectActivity.start(requireContext());
                } else {
                    Toast.makeText(requireActivity(), "个人信息为空，请先登录或检查网络", Toast.LENGTH_SHORT).show()
                }
            }
            //福利中心
            R.id.tv_fuli -> {
                WelfareActivity.start(context!!)
            }
            //开关
            R.id.svga_link -> {

                if (linkReady == 0) {
                    showLoading()
                    viewLifecycleOwner.lifecycleScope.launch {
                        delay(1000)
                        svga_link.performClick()
                        linkReady = 1
                    }
                    return
                } else {
                    // This file's own code never sets state 3, so that branch runs only when
                    // updateState passes the service's stopping state.
                    when (state) {

                        3 -> {
                            Log.d(TAG, "STOPPING")
                            serviceStop()
                            check_end_num = 1
                            checkEnd()
                        }
                        // The start report timer is scheduled before checkUserLink, so start
                        // reports go out even if the later checks never start the VPN.
                        4 -> {
                            check_start_num = 1
                            checkStart()
                            checkUserLink()
                        }

                        // Taps while connecting are ignored apart from the log line.
                        1 -> {
                            Log.d(TAG, "CONNECTING")
                        }

                        // Stopping from connected also begins a round of up to three end reports.
                        2 -> {
                            serviceStop()
                            check_end_num = 1
                            checkEnd()

                        }
                    }
                }
            }
            //线路模式
            R.id.ll_line_mode -> {
                // activity must be attached here; otherwise allQuk stays null and the next line
                // throws.
                allQuk = activity?.let { AllQukDialog(it) }
                allQuk!!.show()
            }
        }
    }

    /**
     * Every observer is tied to this fragment's lifecycle, so events arrive only while it is
     * active.
     */
    override fun initEvent() {
        //快速切换功能
        LiveEventBus
            .get()
            .with(LEventBus.QUICK_CHANGE, Boolean::class.java)
            .observe(this, QuickChangeObserver(this))

        //切换到新的线路配置
        LiveEventBus
            .get()
            .with<Profile>(LEventBus.LINK, null)
            .observe(this, object : Observer<Profile?> {
                // A null profile is ignored. Otherwise all stored profiles are deleted and this
                // one is created before the switch to its id, then the loading view is hidden and
                // the user and line labels are redrawn.
                override fun onChanged(profile: Profile?) {
                    if (profile != null) {
                        ShadowsocksApplication.apps.profileManager.deleteAllProfiles();
                        ShadowsocksApplication.apps.profileManager.createProfile(profile);
                        ShadowsocksApplication.apps.switchProfile(profile.id)
                        LiveEventBus.get().with(LEventBus.HIDE_LODING, Boolean::class.java).post(true)
                        refreshUserUI(PrefersUtil.getUserInfo())
                        refreshCurLine()
                    }
                }
            })
        //修改线路
        LiveEventBus
            .get()
            .with(LEventBus.CHANGE_LINE)
            .observe(this, ChangeLineObserver(this));
        //用户使用超量
        LiveEventBus
            .get()
            .with(LEventBus.Run_Out, Boolean::class.java)
            .observe(this, object : Observer<Boolean?> {
                // A true value stops the service; false does nothing. A null value would throw on
                // the non-null assertion.
                override fun onChanged(b: Boolean?) {
                    if (b!!) serviceStop()
                }
            })

        LiveEventBus
            .get()
            .with(LEventBus.Kiss_proess, Int::class.java)
            .observe(this, LinkFixObserver(this))


        //用户更新用户信息发生变化
        LiveEventBus
            .get()
            .with(LEventBus.USER_INFO_CHANGE, Boolean::class.java)
            .observe(this, UserInfoObserver(this))


        //登录
        LiveEventBus
            .get()
            .with(LEventBus.LOGIN, Boolean::class.java)
            .observe(this, object : Observer<Boolean?> {
                // Reloads the stored user, fetches that user's line list from subLink.ssr, and
                // stops a connection that is running. Login and logout run the same three steps.
                override fun onChanged(b: Boolean?) {
                    val mo = PrefersUtil.getUserInfo()
                    refreshUserUI(mo)
                    getLinks(mo.subLink!!.ssr)
                    if (isRunning()) serviceStop()
                }
            })
        //登出
        LiveEventBus
            .get()
            .with(LEventBus.LOG_OUT_Y, Boolean::class.java)
            .observe(this, object : Observer<Boolean?> {
                override fun onChanged(b: Boolean?) {
                    val mo = PrefersUtil.getUserInfo()
                    refreshUserUI(mo)
                    getLinks(mo.subLink!!.ssr)
                    if (isRunning()) serviceStop()
                }
            })

        LiveEventBus
            .get()
            .with(LEventBus.LINK_OK, Boolean::class.java)
            .observe(this, object : Observer<Boolean?> {
                // Only a true value triggers a fresh user info fetch.
                override fun onChanged(b: Boolean?) {
                    if (b!!) getUserInfo()
                }
            })

        LiveEventBus
            .get()
            .with(LEventBus.STOP_SERVICE, Boolean::class.java)
            .observe(this, object : Observer<Boolean?> {
                // The value is not read; any post stops the service.
                override fun onChanged(b: Boolean?) {
                    serviceStop()
                }
            })


    }


    /**
     * The service callback is registered on every start and unregistered only in onDestroy.
     */
    override fun onStart() {
        super.onStart()
        mServiceBoundContext.registerCallback()
    }

    var isFirstin = false
    /**
     * A running connection with non-zero transfer from a non-VIP user triggers a refetch without
     * starting anything. The switch is reset to stopped only once linkReady allows taps.
     */
    override fun onResume() {
        super.onResume();
        ShadowsocksApplication.apps.refreshContainerHolder();
        if (isFirstin) {
            refreshUserUI(PrefersUtil.getUserInfo())
        }
        if (isRunning()) refreshUserUI(PrefersUtil.getUserInfo())
        if (isRunning()) {
            if (userInfoMo != null) {
                //几种判断模式
                if (userInfoMo!!.availableTransfer == 0L) {//不处理
                } else {
                    //检查是否已经变成会员
                    if (!userInfoMo!!.isVIP()) {
                        getNewUserInfo(false);
                    }
                }
            }
        }
        // The reset must come before jianchevpn so that one more delayed recheck is allowed.
        vpnRecheckCount = 0;
        jianchevpn();
        if (!isRunning() && linkReady != 0) refreshLinkState(4)
    }

    var checkUserLinkDone = 0
    /**
     * The network must be up. Loading shows only once taps are enabled, the switch moves to
     * connecting, and the current line's node id is sent for checking. onSuccess is handed to
     * CheckUserLinkConsumer, which decides when it runs. When it does, a VIP starts at once, a
     * non-VIP first refetches user info with isStart true, and a missing user starts directly.
     */
    fun checkUserLink() {
        checkUserLinkDone = 0
        val onSuccess: () -> Unit = {

            if (userInfoMo != null) {
                if (userInfoMo!!.isVIP()) {
                    startVPN()
                } else {
                    getNewUserInfo(true)
                }
            } else {
                startVPN()
            }
        }
        if (NetworkUtils.isConnected()) {

            if (linkReady == 1) showLoading()
            refreshLinkState(1)

            // A current line must exist; curLine!! throws when none is selected.
            val curLine = LineRepository.getCurLine()
            compositeDisposable?.let {
                it.add(ApiManager.getInstance().getService(UserApiService::class.java)
                    ?.checkUserLink(curLine!!.node_id)
                    ?.compose(RxSchedulers.io_main())
                    ?.compose(bindToLife())
                    ?.subscribe(CheckUserLinkConsumer(this, onSuccess), CheckUserLinkErrorConsumer(this))!!
                )
            }
        } else {
            // Offline taps only show a toast and leave state as it was.
            Toast.makeText(activity, "请连接网络", Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Starts only when vip_level is non-zero and both transfer and time are positive. Otherwise
     * the expiry dialog opens and nothing starts.
     */
    private fun checkStartVPN() {
        if (NetworkUtils.isConnected()) {
            if (userInfoMo!!.vip_level != 0 && userInfoMo!!.availableTransfer > 0 && userInfoMo!!.availableTime > 0) {
                if (userInfoMo != null) {
                    if (userInfoMo!!.isVIP()) {
                        //直接开启代理
                        startVPN();
                    } else {
                        //查询服务器
                        getNewUserInfo(true);
                    }
                } else {
                    //直接开启代理
                    startVPN();
                }
            } else {
                VipTimeOutDialog.start(
                    context!!,
                    "会员到期提示",
                    "    会员已到期，如需续期VIP和兑换月卡，请前往个人中心进行兑换和购买"
                )
            }
        } else {
            Toast.makeText(activity, "请连接网络", Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * Marks is_ok as 0, then fetches the line list from url. Every failure calls requestLinks
     * again with the same url. A non-empty body replaces the stored lines, then checks the last
     * used line against the stored vip_level.
     */
    fun requestLinks(url: String) {
        PrefersUtil.save("is_ok", "0")
        val TAG = NewSplashActivity.TAG
        Log.d(TAG, "getLinks")
        ApiManager.getAsync(url, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.d(TAG, "getLinks->failed,msg=" + e)
                requestLinks(url)
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                val links = response.body!!.string()
                Log.d(TAG, "getLinks->success,length=${links.length}")
                if (!TextUtils.isEmpty(links)) {
                    val info = PrefersUtil.getUserInfo()
                    LineRepository.updateLines(links)
                    LineRepository.checkLastLine(info.vip_level)
                }
            }
        })
    }


    /**
     * VpnService.prepare returns an intent only while the user has not yet granted VPN consent;
     * the answer arrives in onActivityResult. The connected state and its reports are set once
     * serviceLoad has started the service.
     */
    fun startVPN() {
        Log.d(TAG, "startVPN")

        // The bound service context is passed as the Context that VpnService.prepare needs.
        val intent = VpnService.prepare(mServiceBoundContext)
        if (intent != null) {
            // The user's answer comes back through onActivityResult with REQUEST_CONNECT.
            startActivityForResult(intent, REQUEST_CONNECT)
        } else {
            Log.d(TAG, "startSSR")
            startSSR()
        }


    }

    /**
     * Created with the looper of the thread that builds the fragment. onDestroy removes all of its
     * pending posts.
     */
    var handler = Handler()

    /**
     * With a live binder, a posted RESULT_OK is fed into onActivityResult, so a start that needs
     * no consent goes down the same path to serviceLoad. Without a binder the binding is reset and
     * recovered, but the service is not started in this call.
     */
    fun startSSR() {

        if (mServiceBoundContext.bgService != null) {
            Log.d(TAG, "startSSR1")
            handler.post {
                onActivityResult(REQUEST_CONNECT, Activity.RESULT_OK, null)
            }

        } else {
            Log.d(TAG, "startSSR2")
            mServiceBoundContext.detachService()
            ShadowsocksApplication.apps.crashRecovery()
            attachService()
        }
    }


    /**
     * On success the user is saved and the views redrawn. A non-success code or an error sends
     * message 2 after 15,000 ms, which calls this method again.
     */
    private fun getUserInfo() {
        compositeDisposable?.let {
            it.add(ApiManager.getInstance().getService(UserApiService::class.java)
                ?.userInfo()
                ?.compose(RxSchedulers.io_main())
                ?.compose(bindToLife<BaseMo<UserInfoMo>>())
                ?.subscribe(Consumer<BaseMo<UserInfoMo>> { mo ->
                    if (mo.code_2) {
                        val userInfo = mo.data!!
                        PrefersUtil.saveUserInfo(userInfo)
                        refreshUserUI(userInfo)
                    } else {
                        sendMsg(2, 15 * 1000)
                    }
                }, Consumer<Throwable> { sendMsg(2, 15 * 1000) })!!
            )
        }
    }


    /**
     * isStart decides whether a good result also starts the VPN. A VIP starts. A non-VIP with
     * negative transfer gets the used-up dialog and does not start, so -1 blocks while 0 starts. A
     * non-success code still starts when isStart is true. Errors go to CheckUseErrorConsumer.
     */
    private fun getNewUserInfo(isStart: Boolean) {
        compositeDisposable?.let {
            it.add(ApiManager.getInstance().getService(UserApiService::class.java)
                ?.userInfo()
                ?.compose(RxSchedulers.io_main())
                ?.compose(bindToLife<BaseMo<UserInfoMo>>())
                ?.subscribe(Consumer<BaseMo<UserInfoMo>> { mo ->
                    if (mo.code_2) {
                        val userInfo = mo.data!!
                        PrefersUtil.saveUserInfo(userInfo)
                        refreshUserUI(userInfo)
                        if (userInfo.isVIP()) {
                            if (isStart) startVPN()
                        } else {
                            if (userInfo.availableTransfer < 0) {
                                VipTimeOutDialog.start(context!!, "提示", "    免费流量已用尽，充值或兑换VIP可解锁无限流量")
                            } else if (isStart) startVPN()
                        }
                    } else {
                        if (isStart) startVPN()
                    }
                }, CheckUseErrorConsumer)!!)
        }
    }


    /**
     * The counter goes up before the request is sent, so a failed request still uses up one of the
     * three tries. Like the other node reports, this runs on the Timer's own thread.
     */
    private fun nodeCheckUse() {
        check_num++
        compositeDisposable?.let {
            it.add(ApiManager.getInstance().getService(UserApiService::class.java)
                ?.checkUse(Utils.getUniqueId(context))
                ?.compose(RxSchedulers.io_main())
                ?.compose(bindToLife())
                ?.subscribe(CheckUseConsumer, CheckUseErrorConsumer)!!)
        }
    }

    /**
     * A success response cancels timerStart, ending the round early. A failure leaves the timer to
     * try again on the next tick until the count passes 3.
     */
    private fun nodeStart() {
        val curLine = LineRepository.getCurLine()
        val id = curLine?.node_id
        check_start_num++

        compositeDisposable?.let {
            it.add(ApiManager.getInstance().getService(UserApiService::class.java)
                ?.nodeStart(id!!, Utils.getUniqueId(context))
                ?.compose(RxSchedulers.io_main())
                ?.compose(bindToLife<BaseMo<Any>>())
                ?.subscribe(Consumer<BaseMo<Any>> { mo ->
                    if (mo.code_2) {
                        Log.d("nodeStart：", "上报成功")
                        if (timerStart != null) {
                            timerStart!!.cancel()
                            timerStart = null
                        }
                    } else {
                        Log.d("nodeStart：", "上报失败")
                    }
                }, CheckUseErrorConsumer)!!)
        }
    }

    /**
     * The same pattern as nodeStart, for the connected report and timerSuccess.
     */
    private fun nodeSuccess() {
        val curLine = LineRepository.getCurLine()
        val id = curLine?.node_id
        check_success_num++

        compositeDisposable?.let {
            it.add(ApiManager.getInstance().getService(UserApiService::class.java)
                ?.nodeSuccess(id!!, Utils.getUniqueId(context))
                ?.compose(RxSchedulers.io_main())
                ?.compose(bindToLife<BaseMo<Any>>())
                ?.subscribe(Consumer<BaseMo<Any>> { mo ->
                    if (mo.code_2) {
                        Log.d("nodeSuccess：", "上报成功")
                        if (timerSuccess != null) {
                            timerSuccess!!.cancel()
                            timerSuccess = null
                        }
                    } else {
                        Log.d("nodeSuccess：", "上报失败")
                    }
                }, CheckUseErrorConsumer)!!)
        }
    }

    /**
     * The same pattern as nodeStart, for the disconnect report and timerEnd.
     */
    private fun nodeEnd() {
        val curLine = LineRepository.getCurLine()
        val id = curLine?.node_id
        check_end_num++
        compositeDisposable?.let {
            it.add(ApiManager.getInstance().getService(UserApiService::class.java)
                ?.nodeEnd(id!!, Utils.getUniqueId(context))
                ?.compose(RxSchedulers.io_main())
                ?.compose(bindToLife<BaseMo<Any>>())
                ?.subscribe(Consumer<BaseMo<Any>> { mo ->
                    if (mo.code_2) {
                        Log.d("nodeEnd：", "上报成功")
                        if (timerEnd != null) {
                            timerEnd!!.cancel()
                            timerEnd = null
                        }
                    } else {
                        Log.d("nodeEnd：", "上报失败")
                    }
                }, CheckUseErrorConsumer)!!)
        }
    }

    //上报节点开始，最多3次，间隔2分钟
    fun checkStart() {
        if (timerStart != null) {
            timerStart!!.cancel()
            timerStart = null
        }
        // The first run is 1 s after scheduling, then every 120,000 ms. With the count reset to 1,
        // ticks at 1 s, 121 s and 241 s send reports 1 to 3, and the tick at 361 s cancels the
        // timer. A count left above 3 cancels on the first tick.
        timerStart = Timer()
        timerStart!!.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                if (check_start_num <= 3) {
                    nodeStart()
                } else {
                    timerStart!!.cancel()
                    timerStart = null
                }
            }
        }, 1000L, 120000L)
    }

    //上报节点断开，最多3次，间隔2分钟
    fun checkEnd() {
        if (timerEnd != null) {
            timerEnd!!.cancel()
            timerEnd = null
        }
        // Uses the same schedule as checkStart, with check_end_num set to 1 by onClick before each
        // call.
        timerEnd = Timer()
        timerEnd!!.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                if (check_end_num <= 3) {
                    nodeEnd()
                } else {
                    timerEnd!!.cancel()
                    timerEnd = null
                }
            }
        }, 1000L, 120000L)
    }

    //上报节点连接成功，最多3次，间隔2分钟
    fun checkSuccess() {
        if (timerSuccess != null) {
            timerSuccess!!.cancel()
            timerSuccess = null
        }
        // Uses the same schedule as checkStart. refreshLinkState(2) resets check_success_num and
        // calls this on every connect.
        timerSuccess = Timer()
        timerSuccess!!.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                if (check_success_num <= 3) {
                    nodeSuccess()
                } else {
                    timerSuccess!!.cancel()
                    timerSuccess = null
                }
            }
        }, 1000L, 120000L)
    }

    //上报使用情况，最多3次，间隔2分钟
    fun checkUse() {
        if (timerUse != null) {
            timerUse!!.cancel()
            timerUse = null
        }
        // Uses the same schedule as checkStart, counting with check_num, which nodeCheckUse
        // increments.
        timerUse = Timer()
        timerUse!!.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                if (check_num <= 3) {
                    nodeCheckUse()
                } else {
                    timerUse!!.cancel()
                    timerUse = null
                }
            }
        }, 1000L, 120000L)
    }

    /**
     * This handles both the real consent result and the call posted by startSSR. requestCode is
     * not examined; only resultCode decides between loading the service and resetting the switch
     * to stopped.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            serviceLoad()
        } else {
            refreshLinkState(4)
            Log.d("TAG1....", "onActivityResult: RESULT_CANCELED")
        }
    }

    /**
     * Auto mode 0 sets every profile's route to all; any other value sets bypass-lan-china,
     * matching the labels in refreshAutoMode. The switch is marked connected as soon as use
     * returns, which also starts the success and usage reports. A RemoteException resets it to
     * stopped.
     */
    private fun serviceLoad() {
        try {
            Log.d(TAG1, "serviceLoad.profileId:" + ShadowsocksApplication.apps.profileId().toString())
            Log.d(TAG1, "serviceLoad.AutoMode:" + PrefersUtil.getAutoMode())
            if (PrefersUtil.getAutoMode() == 0) {
                ShadowsocksApplication.apps.profileManager.updateAllProfileByString("route", "all")
            } else {
                ShadowsocksApplication.apps.profileManager.updateAllProfileByString("route", "bypass-lan-china")
            }
            mServiceBoundContext.bgService!!.use(ShadowsocksApplication.apps.profileId())
            refreshLinkState(2)
        } catch (e: RemoteException) {
            e.printStackTrace()
            refreshLinkState(4)
        }
    }


    /**
     * Created lazily from the activity on the first cachedSvga call and reused afterwards.
     */
    var mFSVGAParse: SVGAParser? = null

    /**
     * Holds animations waiting for the current one to finish a loop, in first-in first-out order.
     */
    val animationList: MutableList<String> = ArrayList()
    fun refreshAutoMode() {
        //智能加速
        if (PrefersUtil.getAutoMode() == 0) {
            tv_mode_value.text = "全局加速"
        } else {
            tv_mode_value.text = "智能加速"
        }
    }

    /**
     * With no current line the label is set to null, which shows empty text.
     */
    fun refreshCurLine() {
        val curLine = LineRepository.getCurLine()
        tv_line_text.text = curLine?.ssr_name
    }

    /**
     * Stopped clears the queue and shows idle at once. Connecting replaces the animation with the
     * connecting one. Connected queues success and then connected, and starts fresh success and
     * usage report rounds. Any other code, such as 3, stores the state without touching the
     * animation.
     */
    fun refreshLinkState(linkState: Int) {
        Log.d(TAG, "refreshLinkState")
        this.state = linkState
        when (linkState) {
            4 -> {
                Log.d(TAG, "refreshLinkState STOPPED")
                animationList.clear()
                playSvga(svga_link, SVGAAnimation.IDLE)

            }
            1 -> {
                Log.d(TAG, "refreshLinkState CONNECTING")
                addAnimation(SVGAAnimation.CONNECTING)

            }

            2 -> {
                Log.d(TAG, "refreshLinkState CONNECTED")
                addAnimation(SVGAAnimation.SUCCESS)
                addAnimation(SVGAAnimation.Connected)
                check_success_num = 1
                checkSuccess()
                check_num = 1
                checkUse()

            }


        }
    }

    /**
     * Duplicates are dropped. For example, a connect queues [successfully, connected]. The
     * connecting loop's end plays successfully, the next loop end plays connected, and connected
     * then loops with an empty queue.
     */
    fun addAnimation(animation: String) {
        if (animation == SVGAAnimation.IDLE || animation == SVGAAnimation.CONNECTING) {
            animationList.clear()
            playSvga(svga_link, animation)
        } else {
            if (!animationList.contains(animation)) {
                animationList.add(animation)
            }
        }
    }

    /**
     * Returns early on an empty queue, so the current animation keeps looping.
     */
    fun onSVGARepeat() {
        if (animationList.size <= 0) return
        playSvga(svga_link, animationList.removeAt(0))
    }

    /**
     * The drawable is set immediately on a cache hit, or later when decoding finishes.
     */
    fun playSvga(svgaView: SVGAImageView, animation: String) {

        cachedSvga(animation) { videoItem -> svgaView.setImageDrawable(videoItem) }
    }

    /**
     * Keys are asset paths of the form svga/<name>.svga, not the bare animation names.
     */
    val cachedSVGADrawables = mutableMapOf<String, SVGADrawable>()
    fun cachedSvgas() {
        cachedSvga(SVGAAnimation.IDLE, null)
        cachedSvga(SVGAAnimation.CONNECTING, null)
        cachedSvga(SVGAAnimation.Connected, null)
        cachedSvga(SVGAAnimation.SUCCESS, null)
    }


    /**
     * A cached drawable is handed to the callback synchronously. Otherwise the asset is decoded,
     * cached and then handed over. On a decode error nothing is cached, the callback never runs,
     * and the view keeps its previous drawable.
     */
    fun cachedSvga(animation: String, callBack: ((videoItem: SVGADrawable) -> Unit)?) {
        if (mFSVGAParse == null) {
            mFSVGAParse = activity?.let { SVGAParser(it) }
        }
        val name = "svga/$animation.svga"
        if (cachedSVGADrawables.containsKey(name)) {
            callBack?.invoke(cachedSVGADrawables[name]!!)
            return
        }

        mFSVGAParse!!.decodeFromAssets("svga/$animation.svga", object : SVGAParser.ParseCompletion {
            override fun onComplete(videoItem: SVGAVideoEntity) {
                cachedSVGADrawables[name] = SVGADrawable(videoItem)

                callBack?.invoke(cachedSVGADrawables[name]!!)

            }

            override fun onError() {
            }
        })
    }




    /**
     * use(-1) stops the service. linkReady drops back to 0 only when that call succeeds, so the
     * next tap goes through the deferred path again.
     */
    private fun serviceStop() {
        // Without a binder only the switch is reset; no stop reaches the service.
        if (mServiceBoundContext?.bgService != null) {
            try {
                mServiceBoundContext?.bgService!!.use(-1)
                refreshLinkState(4)
                linkReady = 0;
            } catch (e: RemoteException) {
                e.printStackTrace()
                refreshLinkState(4)
            }
        } else {
            refreshLinkState(4)
        }
    }

    /**
     * Does the same fetch as requestLinks, without writing is_ok, and retries the same url on
     * every failure.
     */
    private fun getLinks(url: String) {
        val TAG = NewSplashActivity.TAG
        Log.d(TAG, "getLinks")
        ApiManager.getAsync(url, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.d(TAG, "getLinks->failed,msg=" + e)
                getLinks(url)
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                val links = response.body!!.string()
                Log.d(TAG, "getLinks->success,length=${links.length}")
                if (!TextUtils.isEmpty(links)) {
                    val info = PrefersUtil.getUserInfo()
                    LineRepository.updateLines(links)
                    LineRepository.checkLastLine(info.vip_level)
                }
            }
        })
    }

    /**
     * Results are appended to bannerList without clearing it first. The loading view is hidden on
     * success, on a non-success code and on error.
     */
    private fun getBannerList() {
        Log.e("Shadowsocks", "getBannerList");
        showLoading();
        compositeDisposable?.let {
            it.add(
                ApiManager.getInstance().getService(UserApiService::class.java)?.getBanner(4)
                    ?.compose(RxSchedulers.io_main())
                    ?.compose(bindToLife<BaseMo<ArrayList<BannerMo>>>())
                    ?.subscribe(
                        Consumer<BaseMo<ArrayList<BannerMo>>> { mo ->
                            Log.e("tags", mo.toString())
                            if (mo.code_2 == true) {
                                bannerList.addAll(mo.data!!);
                                linkBannerAdapter.notifyDataSetChanged();
                                hideLoading()
                            } else {
                                hideLoading()
                            }
                        },
                        Consumer<Throwable> { throwable ->
                            Log.e("tags", throwable.toString());
                            hideLoading()
                        })!!
            )

        }
    }

    /**
     * Set from stored preferences in initView and replaced on every refreshUserUI call. Null is
     * treated as no user info.
     */
    var userInfoMo: UserInfoMo? = null

    override fun initData() {
    }

    // The user timer renders into the view, so it stops with it; the next initView starts it again.
    override fun onDestroyView() {
        super.onDestroyView()
        countDownTimer?.cancel()
    }

    /**
     * Unregisters and detaches the service binding, tells the Android backup manager that data
     * changed, then drops pending handler posts and cached drawables. Finally it cancels the
     * countdown and all four report timers, which also ends their background threads.
     */
    override fun onDestroy() {
        super.onDestroy()
        mServiceBoundContext.unregisterCallback()
        mServiceBoundContext.detachService()
        BackupManager(mActivity).dataChanged()
        handler.removeCallbacksAndMessages(null)
        cachedSVGADrawables.clear()

        countDownTimer?.cancel()
        listOf(timerStart, timerSuccess, timerUse, timerEnd).forEach { it?.cancel() }
    }

    /**
     * vpnRecheckCount only goes up after the nested call returns, so the nested call still sees 0
     * and schedules one more check. If another VPN stays up and ours is not running, the toast shows
     * up to three times, 2.5 s apart. onResume resets vpnRecheckCount to 0.
     */
    fun jianchevpn() {
        if (UserInfoUtil.isUsingVpn(requireContext())) {
            if (!isRunning()) {
                XfToast.showCustomToast(requireContext(), "请关闭其他代理连接")
                if (vpnRecheckCount < 1) {
                    lifecycleScope.launch {
                        delay(2500)
                        jianchevpn()
                        vpnRecheckCount++
                    }
                }
            }
        }
    }

    companion object {
        /**
         * This request code goes with the VPN consent intent, and startSSR reuses it for its
         * posted result.
         */
        private const val REQUEST_CONNECT = 1
        const val REQUEST_CODE_VPN_PREPARE = 0
        private const val TAG = "Shadowsocks"
        private const val REQUEST_SCAN = 1
        private const val REQUEST_FILE_CHOOSER = 2
        private const val REQUEST_SCAN_URL = 3
        private const val TAG1 = "VPN"
    }
}
