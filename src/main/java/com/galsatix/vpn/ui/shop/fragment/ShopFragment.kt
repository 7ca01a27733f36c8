/*
 * Tab fragment whose view is fragment_shop; initView sets nothing, so the layout shows as
 * inflated.
 */
package com.galsatix.vpn.ui.shop.fragment

import android.view.View
import com.jalderio.vpn.R
import com.galsatix.vpn.base.BaseFragment

/**
 * 商城 tab.
 */
class ShopFragment : BaseFragment() {

    override fun getLayoutId(): Int {
        return R.layout.fragment_shop
    }

    override fun initView(view: View) {
    }
}
