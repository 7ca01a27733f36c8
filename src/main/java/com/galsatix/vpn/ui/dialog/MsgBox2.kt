/*
 * Message dialog with a title, content, two text buttons and a close icon, kept as a single shared
 * instance. start() creates the instance only when none is held, makes it non-cancelable, and
 * shows it unless it is already showing, so repeated calls return the same dialog instead of
 * stacking new ones. Each button dismisses and sets the shared field to null, so the next start()
 * builds a fresh dialog. As in MsgBox, the setters need the layout from onCreate, so call them on
 * the value start() returns.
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

class MsgBox2(context: Context) : Dialog(context, R.style.dialog) {

    /**
     * onStop clears this, so it has to be set again each time the dialog is shown anew.
     */
    var listener: OnMsgBoxListener2 ?= null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.dialog_msg_box2)
        findViewById<TextView>(R.id.tv_btn_sure).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                listener?.onSureClick()
                dismiss()
                // Releases the shared instance so that a later start() creates a new dialog
                // instead of reshowing this one.
                msgBox =null
            }
        })
        findViewById<TextView>(R.id.tv_btn_sure2).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // dismiss() clears the listener, and the recheck may show this dialog again.
                val l = listener
                dismiss()
                msgBox =null
                l?.onLianxiClick()
            }
        })
        findViewById<ImageView>(R.id.iv_dialog_close).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                listener?.onCancelClick()
                dismiss()
                msgBox =null
            }
        })
    }

    fun setTitle(title: String): MsgBox2 {
       findViewById<TextView>(R.id.tv_title).text = title
        return this
    }

    fun setContent(content: String): MsgBox2 {
       findViewById<TextView>(R.id.tv_dialog_content).text = content
        return this
    }

    fun setContentNew(content: SpannableStringBuilder): MsgBox2 {
        findViewById<TextView>(R.id.tv_dialog_content).text = content
        return this
    }

    fun setButtonSure(text: String,state:Boolean = true): MsgBox2 {
        findViewById<TextView>(R.id.tv_btn_sure).text = text
        return this
    }
    fun setButtonSure2(text: String,state:Boolean = true): MsgBox2 {
        findViewById<TextView>(R.id.tv_btn_sure2).text = text
        return this
    }
    //不显示联系客服
    fun hideContactButton(): MsgBox2 {
        findViewById<TextView>(R.id.tv_btn_sure2).visibility = View.GONE
        return this
    }
    fun setGravity(gravity: Int): MsgBox2 {
        findViewById<TextView>(R.id.tv_dialog_content).gravity = gravity
        return this
    }

    fun setButtonCancel(state:Boolean = true): MsgBox2 {
        if (state) {
            findViewById<ImageView>(R.id.iv_dialog_close).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.iv_dialog_close).visibility = View.GONE
        }
        return this
    }

    fun setListener_2(listener: OnMsgBoxListener2): MsgBox2 {
        this.listener = listener
        return this
    }

    override fun onStop() {
        super.onStop()
        listener = null
    }

    companion object {
        /**
         * Holds the dialog between start() calls; it is null before the first call and after a
         * button has closed the dialog.
         */
        private var msgBox: MsgBox2? = null
        fun start(context: Context): MsgBox2 {
            if (msgBox == null) {
                msgBox = MsgBox2(context)
                msgBox?.setCancelable(false)
            }
            if (msgBox != null &&!msgBox!!.isShowing){
                msgBox?.show()
            }

            // Returns the shared instance, so callers configure the dialog that is on screen.
            return msgBox ?: MsgBox2(context)
        }

    }
}
