/*
 * Retry handler for the network-error dialog: confirming shows the fragment's loading view and
 * calls AppDataLoader.loadData(1); cancel and contact do nothing.
 */
package com.galsatix.vpn.ui.fragment

import com.galsatix.vpn.ui.dialog.OnMsgBoxListener2
import com.galsatix.vpn.utils.AppDataLoader

public class LinkRetryListener internal constructor(private val consumer: CheckUserLinkErrorConsumer) : OnMsgBoxListener2 {
    public override fun onCancelClick() {

    }

    public override fun onSureClick() {
        consumer.fragment.showLoading()
        AppDataLoader.loadData(1)
    }

    override fun onLianxiClick() {

    }
}
