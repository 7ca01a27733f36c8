/*
 * Reusable message dialog with a title, content text, a confirm button and a close icon,
 * configured through chained setters. start() shows the dialog first because onCreate, which sets
 * the layout the setters look up, runs on the first show(); a setter called before that finds no
 * view. Each button reports to the OnMsgBoxListener and then dismisses, and onStop clears the
 * listener, so a listener lasts for only one showing.
 */
package com.galsatix.vpn.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.jalderio.vpn.R

class MsgBox (context: Context) : Dialog(context, R.style.dialog) {

    var listener : OnMsgBoxListener ?= null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.dialog_msg_box)
        // The back key and outside touches cannot close it; only the two buttons do.
        setCancelable(false)

        findViewById<TextView>(R.id.tv_btn_sure).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The callback comes before dismiss because dismiss leads to onStop, which nulls
                // the listener.
                listener?.onSureClick()
                dismiss()
            }
        })
        findViewById<ImageView>(R.id.iv_dialog_close).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                listener?.onCancelClick()
                dismiss()
            }
        })

    }

    fun setTitle(title: String): MsgBox {
        findViewById<TextView>(R.id.tv_title).text = title
        return this
    }

    fun setContent(content: String): MsgBox {
        findViewById<TextView>(R.id.tv_dialog_content).text = content
        return this
    }

    fun setContentNew(content: SpannableStringBuilder): MsgBox {
        findViewById<TextView>(R.id.tv_dialog_content).text = content
        return this
    }

    fun setButtonSure(text: String, state: Boolean = true): MsgBox {
        findViewById<TextView>(R.id.tv_btn_sure).text=text
        return this
    }
    /**
     * Returns Unit, unlike the other setters, so it can only end a chain.
     */
    fun setGravity(gravity: Int) {
        findViewById<TextView>(R.id.tv_dialog_content).gravity = gravity
    }

    fun setButtonCancel(state: Boolean = true): MsgBox {
        if (state) {
            findViewById<ImageView>(R.id.iv_dialog_close).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.iv_dialog_close).visibility = View.GONE
        }
        return this
    }

    fun setListener_2(listener: OnMsgBoxListener): MsgBox {
        this.listener = listener
        return this
    }
    override fun onStop() {
        super.onStop()
        // This drops the listener on every dismissal, so it has to be set again if the dialog is
        // shown again.
        listener = null
    }

    companion object {
        fun start(context: Context): MsgBox {
            val dialog = MsgBox(context)
            dialog.show()
            return dialog
        }
    }
}
