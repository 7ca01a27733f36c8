/*
 * Tab fragment whose view is fragment_mine; initView sets nothing, so the layout shows as
 * inflated.
 */
package com.galsatix.vpn.ui.fragment

import android.view.View
import com.jalderio.vpn.R
import com.galsatix.vpn.base.BaseFragment

/**
 * 个人中心 tab.
 */
class MineFragment : BaseFragment() {

    override fun getLayoutId(): Int {
        return R.layout.fragment_mine
    }

    override fun initView(view: View) {
    }
}
