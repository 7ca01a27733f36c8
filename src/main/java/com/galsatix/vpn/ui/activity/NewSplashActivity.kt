/*
 * Shows the splash screen while AppDataLoader loads data, mapping each LoadState it emits to a
 * progress-bar step and tip text, then opens MainActivity and finishes. onCreate starts loading
 * with loadData(0) before subscribing to dataState, and picks one of two collectors by whether the
 * stored is_first string is empty. Both paths post a 3500 ms fallback to enterMainActivity, whose
 * isFinishing check keeps it from starting MainActivity twice.
 */
package com.galsatix.vpn.ui.activity

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.jalderio.vpn.R
import com.jalderio.vpn.util.PrefersUtil
import com.jalderio.vpn.util.immersion.AddCookiesInterceptor
import com.galsatix.vpn.base.BaseActivity
import com.galsatix.vpn.bean.ConfigMo
import com.galsatix.vpn.bean.UserInfoMo
import com.galsatix.vpn.repository.AppRepository
import com.galsatix.vpn.ui.util.setProgressSmooth
import com.galsatix.vpn.utils.AppDataLoader
import com.galsatix.vpn.utils.LoadState
import kotlinx.coroutines.flow.collectLatest

class NewSplashActivity : BaseActivity() {

    var retry_count = 0
    lateinit var appConfig: ConfigMo
    var ad_link =""
    var urlList = ArrayList<String>()
    private var urlListFailed = ArrayList<String>()
    var codes = "";
    lateinit var addcookies :AddCookiesInterceptor;
    var taskState = mutableMapOf<String, Boolean>();


    /**
     * Runs at construction, before onCreate, so urlList already holds the repository's URLs when
     * the activity starts.
     */
    init {
        urlList.addAll(AppRepository.getUrlList())
    }

    var userInfo: UserInfoMo? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_splash)
        AppDataLoader.loadData(0)

        // A non-empty is_first value selects the short path, which reacts only to Idle and
        // DomainUpdate; an empty one selects the full step-by-step progress path.
        val isFirstFlag = PrefersUtil.getString("is_first");

        if(isFirstFlag.isNotEmpty()){
            // launchWhenStarted suspends this collector while the activity is below the STARTED
            // state.
            lifecycleScope.launchWhenStarted {
                AppDataLoader.dataState.collectLatest { state ->
                    when (state) {
                        LoadState.Idle -> {
                            updateProgress(20, 1f, "正在检测域名...") {

                            }
                        }
                        LoadState.DomainUpdate->{
                            Log.d(TAG, "域名更新")
                            findViewById<TextView>(R.id.progress_tip).postDelayed({
                                enterMainActivity()
                            }, 1500)

                            // This ends handling of the current emission only; collectLatest keeps
                            // receiving later states.
                            return@collectLatest


                        }
                        else -> {

                        }
                    }
                }
            }
        }else{
            lifecycleScope.launchWhenStarted {
                AppDataLoader.dataState.collectLatest { state ->
                    when (state) {
                        LoadState.Idle -> {
                            // Progress targets rise through 20, 40, 60 and 100 across the states;
                            // any state not listed leaves the bar and tip unchanged.
                            updateProgress(20, 1f, "正在检测域名...") {

                            }
                        }

                        LoadState.CheckUpdate -> {
                            updateProgress(40, 1f, "正在检测更新...") {

                            }
                        }

                        LoadState.Login,LoadState.GetUserInfo -> {
                            updateProgress(60, 1f, "获取用户信息中...") {

                            }
                        }

                        LoadState.GetLinks -> {
                            updateProgress(100, 1f, "正在获取节点...") {
                                findViewById<TextView>(R.id.progress_tip).text = "准备就绪"
                            }

                            return@collectLatest
                        }

                        else -> {

                        }
                    }
                }
            }



            // Only this path shows the progress bar here; the is_first path never changes its
            // visibility in this code.
            findViewById<ProgressBar>(R.id.progress_bar).visibility= View.VISIBLE

        }



        // 3500ms 后进入首页
        findViewById<ProgressBar>(R.id.progress_bar).postDelayed({
            // Posted on both paths; on the DomainUpdate path the 1500 ms callback may have entered
            // already, and enterMainActivity then does nothing.
            enterMainActivity()
        }, 3500)

    }

    /**
     * Sets the tip text at once and hands progress, time and call to setProgressSmooth, which
     * moves the bar toward the target.
     */
    fun updateProgress(progress:Int,time: Float = 1f ,tip:String, call:()->Unit){
        findViewById<TextView>(R.id.progress_tip).text = tip
        findViewById<ProgressBar>(R.id.progress_bar).setProgressSmooth(progress,time,call)
    }

    /**
     * Up to two delayed callbacks reach this method; the first starts MainActivity, clears is_cesu
     * and finishes, and any later call returns early on isFinishing.
     */
    fun enterMainActivity(){
        if (isFinishing) return
        Log.d(TAG, "跳转到首页")
        MainActivity.start(this)
        PrefersUtil.save("is_cesu", "")
        finish()
    }

    companion object {
        val TAG = "NewSplashActivity"
    }
}
