/*
 * Base activity that owns one reusable loading dialog and two ways to tie RxJava work to the
 * activity's life. The first is a CompositeDisposable cleared on destroy. The second is a destroy
 * subject that ends any stream composed with bindToLife. onDestroy fires the subject, clears the
 * disposables and hides the dialog before the framework's own teardown runs.
 */
package com.galsatix.vpn.base

import android.app.Dialog
import androidx.fragment.app.FragmentActivity
import com.jalderio.vpn.R
import io.reactivex.ObservableTransformer
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject

open class BaseActivity : FragmentActivity() {

    var compositeDisposable: CompositeDisposable? = CompositeDisposable()
    private var mKProgressHUD: Dialog? = null
    private val destroyEvent = PublishSubject.create<Boolean>()

    /**
     * One loading dialog per activity; a call while it is showing does nothing more.
     */
    fun showLoading() {
        // A finishing activity cannot show a dialog, so the call is dropped and no dialog is
        // created.
        if (isFinishing) return
        if (mKProgressHUD == null) {
            mKProgressHUD = Dialog(this, R.style.dialog)
            mKProgressHUD!!.setContentView(R.layout.dialog_loading)
            mKProgressHUD!!.setCancelable(false)
        }
        if (!mKProgressHUD!!.isShowing) mKProgressHUD!!.show()
    }

    fun hideLoading() {
        if (mKProgressHUD?.isShowing == true) mKProgressHUD!!.dismiss()
    }

    fun getMKProgressHUD(): Dialog? {
        return mKProgressHUD
    }

    /**
     * Ends the stream when this activity is destroyed.
     */
    fun <T> bindToLife(): ObservableTransformer<T, T> {
        return ObservableTransformer { it.takeUntil(destroyEvent) }
    }

    override fun onDestroy() {
        // Fired first so that streams composed with bindToLife complete before the rest of the
        // teardown.
        destroyEvent.onNext(true)
        compositeDisposable?.clear()
        hideLoading()
        super.onDestroy()
    }
}
