/*
 * Feeds an AdapterView one row per BannerMo, showing only its title; getItem returns the BannerMo
 * and each row's id is its position.
 */
package com.galsatix.vpn.ui.fragment

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.galsatix.vpn.bean.BannerMo
import com.jalderio.vpn.R

class LinkBannerAdapter(private val context: Context, private val list: List<BannerMo>) : BaseAdapter() {

    override fun getCount(): Int = list.size

    override fun getItem(position: Int): Any = list[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Recycled rows are reused with only their text rewritten, and the row layout's root must
        // be a TextView for the cast below.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_link_banner, parent, false)
        (view as TextView).text = list[position].title
        return view
    }
}
