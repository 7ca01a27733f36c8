/*
 * Dialog that puts a given title and content into its layout and closes when the
 * tv_vip_time_out_sure view is tapped. start builds and shows the dialog, then returns it so the
 * caller can keep a handle or dismiss it.
 */
package com.galsatix.vpn.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.TextView
import com.jalderio.vpn.R

/**
 * 会员到期、流量用尽提示
 */
class VipTimeOutDialog(context: Context, val title: String, val content: String) :
    Dialog(context, R.style.dialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_vip_time_out)
        findViewById<TextView>(R.id.tv_vip_time_out_title).text = title
        findViewById<TextView>(R.id.tv_vip_time_out_content).text = content
        // Closing tells the caller nothing, because no listener is offered.
        findViewById<TextView>(R.id.tv_vip_time_out_sure).setOnClickListener { dismiss() }
    }

    companion object {
        fun start(context: Context, title: String, content: String): VipTimeOutDialog {
            val dialog = VipTimeOutDialog(context, title, content)
            dialog.show()
            return dialog
        }
    }
}
