/*
 * Shows a notice given as HTML in a scrollable view with clickable links and a close button. The
 * constructor content is rendered once in onCreate, so changing it later does not update the view.
 * dismiss() is overridden to call NoticeCallBack.onClose, and because the callback is lateinit,
 * setCallBack must run before any dismissal.
 */
package com.galsatix.vpn.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.TextView
import com.jalderio.vpn.R

/**
 *
 * 公告，通知，查看消息详情
 *
 */
class NoticeDialog(context: Context,var content: String) : Dialog(context, R.style.dialog) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_notice)
        initView()
    }

    lateinit var noticeCallBack: NoticeCallBack
    fun setCallBack(noticeCallBack: NoticeCallBack) {
        this.noticeCallBack = noticeCallBack
    }
    fun initView() {

        findViewById<TextView>(R.id.tv_notice_dialog_content).movementMethod = ScrollingMovementMethod.getInstance()
        findViewById<TextView>(R.id.tv_btn_left).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                dismiss()
            }
        })

        // FROM_HTML_MODE_COMPACT needs API 24; older versions use the single-argument fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            findViewById<TextView>(R.id.tv_notice_dialog_content).text = Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT)
        } else {
            findViewById<TextView>(R.id.tv_notice_dialog_content).text = Html.fromHtml(content)
        }
        // This replaces the scrolling method set above. LinkMovementMethod extends
        // ScrollingMovementMethod, so the text still scrolls and links respond to taps.
        findViewById<TextView>(R.id.tv_notice_dialog_content).setMovementMethod(LinkMovementMethod.getInstance())
    }

    override fun dismiss() {
        super.dismiss()
        noticeCallBack.onClose()
    }

    interface NoticeCallBack{
        fun onClose()
    }
}
