/*
 * Runs actions on the main thread after a delay, keyed: pending maps each key to its not-yet-run
 * runnable, and posting again under that key cancels the earlier one.
 */
package com.galsatix.vpn.utils

import android.os.Handler
import android.os.Looper

/**
 * 主线程延时执行：同一 key 的新任务替换尚未执行的旧任务
 */
class SafeDelayExecutor {
    private val handler = Handler(Looper.getMainLooper())
    private val pending = HashMap<String, Runnable>()

    fun postDelayed(key: String, delayMs: Long, action: () -> Unit) {
        // Two posts of one key 100 ms apart, each with a 500 ms delay, run the action only once,
        // at the second post's time.
        pending.remove(key)?.let { handler.removeCallbacks(it) }
        val runnable = Runnable {
            pending.remove(key)
            action()
        }
        pending[key] = runnable
        handler.postDelayed(runnable, delayMs)
    }

    fun clearAll() {
        handler.removeCallbacksAndMessages(null)
        pending.clear()
    }
}
