/*
 * A main-thread handler drives the bar. onCreate posts the first tick after step ms, and each tick
 * adds one and posts the next until the bar reaches 100. onStop removes any pending tick, so a
 * closed dialog stops counting. The listener is read only on the final tick, so it can be set
 * before or after show. start builds and shows the dialog in one call.
 */
package com.galsatix.vpn.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ProgressBar
import android.widget.TextView
import com.jalderio.vpn.R

/**
 * A progress bar that fills one percent every `step` ms; when full the dialog closes and calls
 * onClose.
 */
class ProgressDialog(context: Context, val title: String, val content: String, val step: Int) :
    Dialog(context, R.style.dialog) {

    interface ProgressListener {
        fun onClose()
    }

    var listener: ProgressListener? = null
    private val handler = Handler(Looper.getMainLooper())
    private var progress = 0

    private val tick = object : Runnable {
        override fun run() {
            // With step 50, the bar reaches 100 after 100 ticks, about 5 seconds after onCreate.
            progress++
            findViewById<ProgressBar>(R.id.pb_progress_dialog).progress = progress
            if (progress < 100) {
                handler.postDelayed(this, step.toLong())
            } else {
                // dismiss runs before onClose, so the callback sees the dialog already closing.
                dismiss()
                listener?.onClose()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_progress)
        setCancelable(false)
        findViewById<TextView>(R.id.tv_progress_title).text = title
        findViewById<TextView>(R.id.tv_progress_content).text = content
        handler.postDelayed(tick, step.toLong())
    }

    fun setListener_2(listener: ProgressListener): ProgressDialog {
        this.listener = listener
        return this
    }

    override fun onStop() {
        super.onStop()
        handler.removeCallbacks(tick)
    }

    companion object {
        fun start(context: Context, title: String, content: String, step: Int): ProgressDialog {
            val dialog = ProgressDialog(context, title, content, step)
            dialog.show()
            return dialog
        }
    }
}
