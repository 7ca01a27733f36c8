/*
 * Names the LiveEventBus channels. A sender and its observers meet only when both use the same key
 * string, so changing a value here moves every user of that constant together.
 */
package com.galsatix.vpn.eventBus

/**
 * LiveEventBus keys.
 */
object LEventBus {
    const val LINK_UPDATE = "link_update"
    const val LINK = "link"
    const val GETLIST = "get_list"
    const val HIDE_LODING = "hide_loading"
    const val STOP_SERVICE = "stop_service"
    const val QUICK_CHANGE = "quick_change"
    const val CHANGE_LINE = "change_line"
    const val Run_Out = "run_out"
    const val Kiss_proess = "kiss_proess"
    const val USER_INFO_CHANGE = "user_info_change"
    const val LOGIN = "login"
    const val LOG_OUT_Y = "log_out_y"
    const val LINK_OK = "link_ok"
}
