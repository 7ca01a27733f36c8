/*
 * Message box listener whose confirm button ends the process; the cancel and contact clicks do
 * nothing.
 */
package com.galsatix.vpn.ui.fragment

import com.galsatix.vpn.ui.dialog.OnMsgBoxListener2

public class LinkMsgBoxExitListener : OnMsgBoxListener2 {
    override fun onCancelClick() {}

    override fun onLianxiClick() {}

    override fun onSureClick() {
        System.exit(0)
    }
}
