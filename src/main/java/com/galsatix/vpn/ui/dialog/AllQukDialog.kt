/*
 * Lets the user pick between two modes with a pair of radio buttons and keeps the choice in memory
 * until it is confirmed. onCreate reads the stored mode to preselect a button, and the radio
 * clicks update autoMode. The confirm button writes autoMode through PrefersUtil, posts false on
 * the LEventBus.QUICK_CHANGE channel and then dismisses. Closing with the cancel icon drops the
 * pending choice.
 */
package com.galsatix.vpn.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import com.jalderio.vpn.R
import com.jalderio.vpn.util.PrefersUtil
import com.lu.lulib.liveeventbus.LiveEventBus
import com.galsatix.vpn.eventBus.LEventBus

/**
 *
 * 智能线路选择
 *
 */
class AllQukDialog(context: Context) : Dialog(context, R.style.dialog) {
    /**
     * Pending mode: 0 for btn_all_quk and 3 for btn_intelligence; it is saved only when tv_sure is
     * clicked.
     */
    var autoMode = 0
    var lineChange: LineChangeDialog?=null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_all_quk)
        initView()
        // Any stored value other than 0 checks btn_intelligence, so a stored 3, or any other
        // number, shows the second option.
        autoMode = PrefersUtil.getAutoMode()
        if (autoMode == 0) {
            val button: RadioButton = findViewById(R.id.btn_all_quk)
            button.isChecked = true
        } else {
            val button: RadioButton = findViewById(R.id.btn_intelligence)
            button.isChecked = true
        }
    }

    private fun initView() {
        findViewById<ImageView>(R.id.tv_all_quick_cancel).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                dismiss()
            }
        })
        //全量快充
        findViewById<RadioButton>(R.id.btn_all_quk).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                autoMode = 0
                val button: RadioButton = findViewById(R.id.btn_all_quk)
                button.isChecked = true
            }
        })
        //智能快充
        findViewById<RadioButton>(R.id.btn_intelligence).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                autoMode = 3
                val button: RadioButton = findViewById(R.id.btn_intelligence)
                button.isChecked = true
            }
        })
        findViewById<TextView>(R.id.tv_sure).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Saving comes before posting, so by the time the event goes out the stored mode
                // already matches the selection.
                PrefersUtil.setAutoMode(autoMode)
                LiveEventBus.get().with(LEventBus.QUICK_CHANGE,
                    Boolean::class.java).post(false)
                dismiss()
            }
        })
    }

    private fun showLineChange() {
        if (lineChange == null) {
            lineChange = LineChangeDialog(context)
        }
        lineChange!!.show()
    }
}
