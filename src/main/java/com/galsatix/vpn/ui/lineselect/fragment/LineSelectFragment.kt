/*
 * Shows one list of lines from LineRepository, drawing each row itself with the line's name and
 * elapsed time. The fragment keeps its own copy in lines. refreshLines refills that copy and
 * notifies the adapter, first on view creation and again each time LINK_UPDATE is posted while the
 * view exists.
 */
package com.galsatix.vpn.ui.lineselect.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.jalderio.svpn.database.Profile
import com.jalderio.vpn.R
import com.lu.lulib.liveeventbus.LiveEventBus
import com.galsatix.vpn.eventBus.LEventBus
import com.galsatix.vpn.repository.LineRepository

/**
 * 线路列表：type 1 普通线路，2 高级线路；点击设为当前线路并发送 CHANGE_LINE
 */
class LineSelectFragment(private val type: Int) : Fragment() {
    /**
     * The adapter holds this same list, so it is changed in place and never reassigned.
     */
    private val lines = ArrayList<Profile>()
    private var adapter: ArrayAdapter<Profile>? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_line_select, container, false)
        val listView = view.findViewById<ListView>(R.id.lv_lines)
        adapter = object : ArrayAdapter<Profile>(inflater.context, R.layout.item_line_select, lines) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val item = convertView ?: inflater.inflate(R.layout.item_line_select, parent, false)
                item.findViewById<TextView>(R.id.tv_line_name).text = lines[position].name
                // elapsed gets an ms suffix, so a value of 120 shows as 120ms.
                item.findViewById<TextView>(R.id.tv_line_elapsed).text = "${lines[position].elapsed}ms"
                return item
            }
        }
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ ->
            LineRepository.setCurLine(lines[position])
            LiveEventBus.get().with(LEventBus.CHANGE_LINE).post(true)
        }
        refreshLines()
        // The observer is tied to viewLifecycleOwner, so it follows the view's life rather than
        // the fragment's.
        LiveEventBus.get().with(LEventBus.LINK_UPDATE).observe(viewLifecycleOwner, Observer {
            refreshLines()
        })
        return view
    }

    private fun refreshLines() {
        lines.clear()
        // Any type other than 2 gets the normal lines.
        lines.addAll(if (type == 2) LineRepository.getSeniorLines() else LineRepository.getNormalLines())
        adapter?.notifyDataSetChanged()
    }
}
