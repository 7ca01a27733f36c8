package com.galsatix.vpn.ui.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.widget.ProgressBar

/**
 * Moves the bar to progress over the given seconds, then calls call. A newer call on the same bar
 * cancels this one, whose call then does not run.
 */
fun ProgressBar.setProgressSmooth(progress: Int, seconds: Float, call: () -> Unit) {
    val animator = ObjectAnimator.ofInt(this, "progress", this.progress, progress)
    animator.duration = (seconds * 1000).toLong()
    animator.setAutoCancel(true)
    animator.addListener(object : AnimatorListenerAdapter() {
        var cancelled = false

        override fun onAnimationCancel(animation: Animator) {
            cancelled = true
        }

        override fun onAnimationEnd(animation: Animator) {
            if (!cancelled) call()
        }
    })
    animator.start()
}
