/*
 * Shows the activity_welfare layout and nothing more; the companion start opens it with a plain
 * intent and no extras, so every caller gets the same screen.
 */
package com.galsatix.vpn.ui.welfare

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.jalderio.vpn.R
import com.galsatix.vpn.base.BaseActivity

/**
 * 福利中心
 */
class WelfareActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welfare)
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, WelfareActivity::class.java))
        }
    }
}
