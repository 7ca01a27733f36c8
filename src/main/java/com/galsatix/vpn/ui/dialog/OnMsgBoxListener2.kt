/*
 * Callbacks that MsgBox2 fires from its sure, second and close buttons.
 */
package com.galsatix.vpn.ui.dialog

interface OnMsgBoxListener2 {
    fun onSureClick()
    fun onLianxiClick()
    fun onCancelClick()
}
