package com.galsatix.vpn.utils

import android.util.Log
import com.galsatix.vpn.bean.ConfigMo
import com.galsatix.vpn.eventBus.LEventBus
import com.galsatix.vpn.http.ApiService
import com.galsatix.vpn.repository.AppRepository
import com.galsatix.vpn.repository.LineRepository
import com.galsatix.vpn.ui.util.Utils
import com.jalderio.svpn.ShadowsocksApplication
import com.jalderio.vpn.http.ApiManager
import com.jalderio.vpn.http.apiservice.UserApiService
import com.jalderio.vpn.util.PrefersUtil
import com.lu.lulib.liveeventbus.LiveEventBus
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Loads what the app needs at start: domain probe and config, update check, login, user info and the
 * user's lines. Every step is emitted as a LoadState; a collector that starts late is given the current
 * load's steps from its start, so the splash and MainActivity see each step; a slow one never holds the load.
 */
object AppDataLoader {

    private const val TAG = "AppDataLoader"

    private val state = MutableSharedFlow<LoadState<*>>(replay = 16, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val loadState: SharedFlow<LoadState<*>> = state
    val dataState: SharedFlow<LoadState<*>> = state

    private val ad = MutableStateFlow("")
    /** The splash ad link from the config; "" when there is none. */
    val adState: StateFlow<String> = ad

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    init {
        state.tryEmit(LoadState.Idle)
    }

    /**
     * Starts a new load (a running one is dropped); the domain probe starts at index in the URL list.
     */
    @Synchronized
    fun loadData(index: Int) {
        job?.cancel()
        state.resetReplayCache()
        state.tryEmit(LoadState.Idle)
        job = scope.launch {
            val result = try {
                load(index)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.d(TAG, "load failed: $e")
                LoadState.Error
            }
            step(result)
            if (result == LoadState.Error) LiveEventBus.get().with(LEventBus.HIDE_LODING, Boolean::class.java).post(true)
        }
    }

    /** Emits a step unless this load was replaced meanwhile. */
    private suspend fun step(loadState: LoadState<*>) {
        currentCoroutineContext().ensureActive()
        state.emit(loadState)
    }

    private suspend fun load(index: Int): LoadState<*> {
        val probe = ApiManager.getInstance().getService(ApiService::class.java)

        step(LoadState.GetConfig)
        val urls = AppRepository.getUrlList()
        val order = urls.indices.map { urls[(index + it) % urls.size] }
        val failed = ArrayList<String>()
        var config: ConfigMo? = null
        for (url in order) {
            val body = try {
                probe.getConfig(url + "api/config").body()
            } catch (e: Exception) {
                null
            }
            if (body != null && body.code && body.data != null) {
                config = body.data
                AppRepository.seturl(url)
                break
            }
            Log.d(TAG, "domain failed: $url")
            failed.add(url)
        }
        if (config == null) return LoadState.Error
        PrefersUtil.saveConfig(config)
        ad.value = config.ad_link ?: ""
        AppRepository.updateUrlList(ArrayList(order.filter { it !in failed }), config.urls ?: ArrayList(), failed)
        step(LoadState.DomainUpdate)

        step(LoadState.CheckUpdate)
        if (config.version_code > Utils.getAppVersionCode()) {
            if (config.force_update) return LoadState.StrongerUpdate
            step(LoadState.FeeblenessUpdate)
        }

        step(LoadState.Login)
        // Built after the probe, so its base URL is the domain the probe chose.
        val api = ApiManager.getInstance().getService(ApiService::class.java)
        val login = api.login(Utils.getUniqueId(ShadowsocksApplication.apps))
        if (login.body()?.code != true) return LoadState.Error
        val cookies = login.headers().values("Set-Cookie").joinToString("; ") { it.substringBefore(';') }
        if (cookies.isNotEmpty()) PrefersUtil.save(PrefersUtil.COOKIE_CONTENT, cookies)

        step(LoadState.GetUserInfo)
        val info = ApiManager.getInstance().getService(UserApiService::class.java).userInfo().blockingFirst()
        val user = info.data
        if (!info.code || user == null) return LoadState.Error
        PrefersUtil.saveUserInfo(user)
        LiveEventBus.get().with(LEventBus.USER_INFO_CHANGE, Boolean::class.java).post(true)
        // The first notice is stored here so the first run can show it; later ones MainActivity fetches.
        if (PrefersUtil.getNotice() == null) {
            val notice = try {
                api.getNotice().body()
            } catch (e: Exception) {
                null
            }
            if (notice != null && notice.code && notice.data != null) PrefersUtil.saveNotice(notice.data)
        }

        step(LoadState.GetLinks)
        val link = user.getSubLink()?.ssr ?: return LoadState.Error
        PrefersUtil.save(PrefersUtil.V2ray_link, link)
        val links = get(link)
        if (links.isEmpty()) return LoadState.Error
        LineRepository.updateLines(links)
        LineRepository.checkLastLine(user.vip_level)
        return LoadState.Complete
    }

    private suspend fun get(url: String): String = suspendCancellableCoroutine { cont ->
        ApiManager.getAsync(url, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                cont.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use { cont.resume(if (it.isSuccessful) it.body?.string().orEmpty() else "") }
            }
        })
    }
}
