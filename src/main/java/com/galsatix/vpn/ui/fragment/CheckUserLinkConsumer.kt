/*
 * Handles the user-link check result for LinkFragment. It hides the loading view and branches on
 * whether the response succeeded and whether membership has expired. An expired membership shows a
 * renewal dialog. Otherwise it either calls onSuccess directly or requests the link list and opens
 * a progress dialog, whose LinkProgressListener later decides whether onSuccess runs. A failed
 * response clears the is_first preference and shows a message box whose only action exits the app.
 */
package com.galsatix.vpn.ui.fragment

import android.util.Log
import android.view.Gravity

import com.jalderio.vpn.util.PrefersUtil
import com.galsatix.vpn.bean.BaseMo
import com.galsatix.vpn.bean.CheckUserLinkMo
import com.galsatix.vpn.ui.dialog.MsgBox2
import com.galsatix.vpn.ui.dialog.ProgressDialog
import com.galsatix.vpn.ui.dialog.VipTimeOutDialog

import io.reactivex.functions.Consumer

internal class CheckUserLinkConsumer(
    val fragment: LinkFragment,
    val onSuccess: () -> Unit
) : Consumer<BaseMo<CheckUserLinkMo?>> {
    override fun accept(mo: BaseMo<CheckUserLinkMo?>) {
        fragment.hideLoading()
        if (mo.getCode_2()) {
            // Set before the expiry branch, so every successful response, expired or not, marks
            // the check as finished.
            fragment.checkUserLinkDone = 1

            // The cast throws if the response carries null data.
            val checkUserLinkMo =  (mo.getData() as CheckUserLinkMo)

            Log.d("CheckUserLink is_expire", checkUserLinkMo.is_expire().toString())
            if (checkUserLinkMo.is_expire()) {
                fragment.refreshLinkState(4)
                // 会员已过期
                VipTimeOutDialog.start(
                    (fragment.getContext())!!, "会员到期提示",
                    "    会员已于" + fragment.userInfoMo!!.class_expire + "到期，如需续期VIP和兑换月卡，请前往个人中心进行兑换和购买")
            } else {
                val isFirstSpend = PrefersUtil.getString("is_firstspend")
                // Loading is skipped only when need_time is at most zero and is_firstspend is
                // non-empty; for example, need_time 5 always loads.
                if (checkUserLinkMo.getNeed_time() <= 0) {

                    if (isFirstSpend.isNotEmpty()) {
                        onSuccess()
                        return
                    }
                }
                // Stored before loading, so a later check with need_time <= 0 goes straight to
                // onSuccess.
                PrefersUtil.save("is_firstspend", "0")
                Log.d("CheckUserLink need_time", checkUserLinkMo.getNeed_time().toString())
                fragment.requestLinks(PrefersUtil.getUserInfo().getSubLink()!!.ssr)
                // Whether onSuccess runs is decided when this dialog closes, by the "is_ok" flag.
                ProgressDialog.start((fragment.getContext())!!, "提示", "初次连接需要加载配置列表", 50)
                    .setListener_2(LinkProgressListener(this))
            }
        } else {
            Log.d("CheckUserLink error", mo.getMsg())
            PrefersUtil.save("is_first", "")

            fragment.refreshLinkState(4)
            fragment.checkUserLinkDone = 1
                MsgBox2.start(fragment.requireContext()).setTitle("提示")
                    .setContent("发生未知错误，请重新启动软件")
                    .setButtonSure("立即退出")
                    .setGravity(Gravity.LEFT)
                    .hideContactButton()
                    .setListener_2(LinkMsgBoxExitListener())
        }
    }
}
