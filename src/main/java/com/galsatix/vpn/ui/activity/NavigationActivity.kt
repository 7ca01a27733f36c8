/*
 * Shows the activity_navigation layout and nothing more; the companion start opens it with a plain
 * intent and no extras, so every caller gets the same screen.
 */
package com.galsatix.vpn.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.jalderio.vpn.R
import com.galsatix.vpn.base.BaseActivity

/**
 * 导航
 */
class NavigationActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_navigation)
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, NavigationActivity::class.java))
        }
    }
}
