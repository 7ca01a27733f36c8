package com.galsatix.vpn.ui.util

import android.content.Context
import android.view.Gravity
import android.widget.Toast

object XfToast {
    /**
     * A short toast in the middle of the screen.
     */
    fun showCustomToast(context: Context, text: String) {
        val toast = Toast.makeText(context.applicationContext, text, Toast.LENGTH_SHORT)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }
}
