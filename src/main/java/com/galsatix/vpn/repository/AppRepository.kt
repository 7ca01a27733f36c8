package com.galsatix.vpn.repository

import android.util.Log
import com.blankj.utilcode.util.AppUtils
import com.jalderio.vpn.util.PrefersUtil

object AppRepository {

    val TAG = "AppRepository"

    private val defaultUrlList = arrayListOf("https://line-a.example/",
        "https://line-b.example/",
        "https://line-c.example/",
        "https://line-d.example/")
    private val testUrlList = arrayListOf("https://line-a.example/")

    private val urlList = ArrayList<String>()

    private var xzurl = ""
    fun seturl(url:String){
        xzurl = url
    }
    fun geturl(): String {
        // An empty string means no line has been chosen yet, so the first URL is taken and kept.
        if(xzurl == "")
            xzurl = getUrlList().get(0)
        return xzurl
    }


    /**
     * Saved URLs are loaded only while the list is empty, and the defaults are used only when
     * nothing was saved. The live list is returned, not a copy.
     */
    fun getUrlList(): ArrayList<String> {
        if(urlList.size == 0){
            val tempList = PrefersUtil.getList("base_url_list")
            if(tempList != null){
                urlList.addAll(tempList)
            }
        }
        if(urlList.size == 0){
            urlList.addAll(defaultUrlList)
        }
        return urlList
    }
    /**
     * Builds the order list1, then list2 without failed or repeated entries, then list3 last. For
     * example, list1=[A], list2=[A,B,C] and list3=[C] give [A,B,C]. Debug builds keep the current
     * list.
     */
    fun updateUrlList(list1:ArrayList<String>,list2:ArrayList<String>,list3:ArrayList<String>){
        if(AppUtils.isAppDebug()) return

        urlList.clear()
        urlList.addAll(list1)
        for(url in list2){
            if(!list3.contains(url) && !urlList.contains(url)){
                urlList.add(url)
            }
        }
        urlList.addAll(list3)

        PrefersUtil.saveList("base_url_list",urlList)
        Log.d(TAG, "updateUrlList->left:$list1")
        Log.d(TAG, "updateUrlList->server:$list2")
        Log.d(TAG, "updateUrlList->failed:$list3")
        Log.d(TAG, "updateUrlList->final:$urlList")
    }
    fun isFirstStartApp(): Boolean {
        // An unset key reads as 0, so a fresh install counts as a first start.
        return PrefersUtil.getInt("isFirst", 0) == 0
    }
    fun setFirstStartApp(isFirst: Boolean) {
        PrefersUtil.save("isFirst", if (isFirst) 0 else 1)
    }
}
