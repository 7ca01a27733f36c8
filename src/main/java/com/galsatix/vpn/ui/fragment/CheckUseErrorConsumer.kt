/*
 * Receives errors from the check-use request and discards them.
 */
package com.galsatix.vpn.ui.fragment

import io.reactivex.functions.Consumer

internal object CheckUseErrorConsumer : Consumer<Throwable> {
    public override fun accept(e: Throwable) {
    }
}
