/*
 * Dialog that shows the dialog_tui_guang_get layout and closes when its tv_tui_guang_sure view is
 * tapped; the caller gets no callback when it closes.
 */
package com.galsatix.vpn.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.TextView
import com.jalderio.vpn.R

/**
 * 推广红包待领取提示
 */
class TuiGuangGetDialog(context: Context) : Dialog(context, R.style.dialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_tui_guang_get)
        findViewById<TextView>(R.id.tv_tui_guang_sure).setOnClickListener { dismiss() }
    }
}
