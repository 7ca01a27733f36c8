/*
 * Logs, under one tag, whether a check-use response reported success; it takes no other action.
 */
package com.galsatix.vpn.ui.fragment

import android.util.Log

import com.galsatix.vpn.bean.BaseMo

import io.reactivex.functions.Consumer

internal object CheckUseConsumer : Consumer<BaseMo<Any?>> {
    public override fun accept(mo: BaseMo<Any?>) {
        if (mo.getCode_2()) {
            Log.d("node_check_use：", "加速成功,不再检测")
        } else {
            Log.d("node_check_use：", "加速失败,重新检测")
        }
    }
}
