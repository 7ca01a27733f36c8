/*
 * Confirmation dialog with a single OK text: clicking it calls the optional OnLineChangeListener
 * and then dismisses. Register the listener with setOnLineChangeListener before the click; with
 * none set, the click only closes the dialog.
 */
package com.galsatix.vpn.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.jalderio.vpn.R

class LineChangeDialog(context: Context)  : Dialog(context, R.style.dialog){

    interface OnLineChangeListener {
        fun onLineChangeConfirmed()
    }
    private var lineChangeListener: OnLineChangeListener? = null
    fun setOnLineChangeListener(listener: OnLineChangeListener) {
        this.lineChangeListener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_line_change)
        initView()
    }

    private fun initView() {
        findViewById<TextView>(R.id.tv_line_change_ok).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The listener runs before dismiss, so the dialog is still showing while it runs.
                lineChangeListener?.onLineChangeConfirmed()
                dismiss()
            }
        })
    }
}
