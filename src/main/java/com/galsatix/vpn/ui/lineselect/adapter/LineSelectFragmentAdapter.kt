/*
 * Pages through a list of fragments that setFragmentList replaces whole. Because getItemPosition
 * always answers POSITION_NONE, each notify drops every page and builds the pages again from the
 * new list instead of keeping old ones.
 */
package com.galsatix.vpn.ui.lineselect.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

/**
 * 线路页适配器：setFragmentList 换入新的页面
 */
class LineSelectFragmentAdapter(fm: FragmentManager, private var fragmentList: ArrayList<Fragment>) :
    FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount(): Int = fragmentList.size

    override fun getItem(position: Int): Fragment = fragmentList[position]

    override fun getItemPosition(`object`: Any): Int = POSITION_NONE

    fun setFragmentList(list: ArrayList<Fragment>) {
        fragmentList = list
        notifyDataSetChanged()
    }
}
