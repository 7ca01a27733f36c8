/*
 * Decides, when the configuration-loading progress dialog closes, whether the link flow continues.
 * If the is_ok preference equals "1", it calls the consumer's onSuccess. Otherwise it shows a
 * LineChangeDialog, and confirming a line runs the fragment's user-link check again.
 */
package com.galsatix.vpn.ui.fragment

import com.jalderio.vpn.util.PrefersUtil
import com.galsatix.vpn.ui.dialog.LineChangeDialog
import com.galsatix.vpn.ui.dialog.ProgressDialog

public class LinkProgressListener internal constructor(private val consumer: CheckUserLinkConsumer) :
    ProgressDialog.ProgressListener {
    public override fun onClose() {
        val linesLoaded = PrefersUtil.getString("is_ok")
        if (linesLoaded=="1") {
            consumer.onSuccess()
        } else {
            val activity =
                consumer.fragment.getActivity()
            val lineChangeDialog: LineChangeDialog?
            if (activity != null) {
                lineChangeDialog = LineChangeDialog(activity)
            } else {
                lineChangeDialog = null
            }
            if (lineChangeDialog != null) {
                lineChangeDialog.show()
            }
            if (lineChangeDialog != null) {
                lineChangeDialog.setOnLineChangeListener(object :
                    LineChangeDialog.OnLineChangeListener {
                    public override fun onLineChangeConfirmed() {
                        consumer.fragment.checkUserLink()
                    }
                })
            }
        }
    }
}
