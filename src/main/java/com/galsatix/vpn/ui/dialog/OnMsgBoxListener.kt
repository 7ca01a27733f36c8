package com.galsatix.vpn.ui.dialog

/**
 * Callbacks for MsgBox's two controls. Each runs before the dialog dismisses.
 */
interface OnMsgBoxListener {
    fun onSureClick()
    fun onCancelClick()
}
