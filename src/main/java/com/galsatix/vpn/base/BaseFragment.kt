/*
 * Base fragment that fixes the setup order for subclasses. The view is inflated from getLayoutId,
 * then initView, initEvent and initData run in that order once the view exists. It keeps the
 * attached activity and forwards loading calls to a BaseActivity host; for any other host those
 * calls do nothing. A main-thread handler passes its messages to msgManagement. onDestroy ends
 * bindToLife streams, clears the disposables and drops pending messages.
 */
package com.galsatix.vpn.base

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import io.reactivex.ObservableTransformer
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject

abstract class BaseFragment : Fragment() {

    lateinit var mActivity: Activity
    var compositeDisposable: CompositeDisposable? = CompositeDisposable()
    private val destroyEvent = PublishSubject.create<Boolean>()
    private val msgHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            msgManagement(msg)
        }
    }

    abstract fun getLayoutId(): Int

    abstract fun initView(view: View)

    open fun initEvent() {}

    open fun initData() {}

    open fun msgManagement(message: Message?) {}

    /**
     * Delivers message `what` to msgManagement after delayMs on the main thread.
     */
    fun sendMsg(what: Int, delayMs: Int) {
        // The message is queued on the main looper, so msgManagement always runs on the main
        // thread, and even a delay of 0 runs later rather than inside this call.
        msgHandler.sendEmptyMessageDelayed(what, delayMs.toLong())
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = context as Activity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
        initEvent()
        initData()
    }

    fun showLoading() {
        (activity as? BaseActivity)?.showLoading()
    }

    fun hideLoading() {
        (activity as? BaseActivity)?.hideLoading()
    }

    /**
     * Ends the stream when this fragment is destroyed.
     */
    fun <T> bindToLife(): ObservableTransformer<T, T> {
        return ObservableTransformer { it.takeUntil(destroyEvent) }
    }

    override fun onDestroy() {
        destroyEvent.onNext(true)
        compositeDisposable?.clear()
        // Removing everything here stops a pending sendMsg from reaching msgManagement after the
        // fragment is destroyed.
        msgHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
