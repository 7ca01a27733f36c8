/*
 * Shows the activity_ad_exchange layout and nothing more; the companion start opens it with a
 * plain intent and no extras, so every caller gets the same screen.
 */
package com.galsatix.vpn.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.jalderio.vpn.R
import com.galsatix.vpn.base.BaseActivity

/**
 * 广告兑换月卡
 */
class AdExChangeActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ad_exchange)
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, AdExChangeActivity::class.java))
        }
    }
}
