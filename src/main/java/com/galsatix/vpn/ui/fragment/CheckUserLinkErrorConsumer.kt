/*
 * On a network error in the user-link check, hides loading, updates the link state, marks the
 * check done, and offers a retry dialog handled by LinkRetryListener.
 */
package com.galsatix.vpn.ui.fragment

import android.view.Gravity

import com.galsatix.vpn.ui.dialog.MsgBox2

import io.reactivex.functions.Consumer

internal class CheckUserLinkErrorConsumer(val fragment: LinkFragment) : Consumer<Throwable> {
    public override fun accept(e: Throwable) {
        fragment.hideLoading()
        fragment.refreshLinkState(4)
        fragment.checkUserLinkDone = 1
        // 网络异常
        MsgBox2.start(fragment.requireContext()).setTitle("提示").setContent("网络连接异常中断，点击重连网络")
            .setButtonSure("重连").hideContactButton().setButtonCancel(true).setGravity(Gravity.LEFT)
            .setListener_2(LinkRetryListener(this))
    }
}
