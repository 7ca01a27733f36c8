/*
 * Keeps the ordered list of base server URLs and the URL in use, and keeps a first-launch flag in
 * preferences. getUrlList fills an in-memory cache once, from the "base_url_list" preference or
 * else from the built-in defaults. geturl takes the first cached entry unless seturl chose one.
 * updateUrlList rebuilds the cache in place and saves it back.
 */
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
        // The first entry is chosen once and then kept, so a later reorder by updateUrlList does
        // not change the URL returned until seturl is called.
        if(xzurl == "")
            xzurl = getUrlList().get(0)
        return xzurl
    }


    fun getUrlList(): ArrayList<String> {
        // Preferences are read only while the cache is empty, so once filled it is not reloaded
        // from storage.
        if(urlList.size == 0){
            val tempList = PrefersUtil.getList("base_url_list")
            if(tempList != null){
                urlList.addAll(tempList)
            }
        }
        // A missing or empty stored list falls back to the four built-in defaults.
        if(urlList.size == 0){
            urlList.addAll(defaultUrlList)
        }
        return urlList
    }
    /**
     * Builds the order leftUrls, then serverUrls without failed or repeated entries, then
     * failedUrls last. For example, leftUrls=[A], serverUrls=[A,B,C] and failedUrls=[C] give
     * [A,B,C]. Debug builds keep the current list.
     */
    fun updateUrlList(leftUrls:ArrayList<String>,serverUrls:ArrayList<String>,failedUrls:ArrayList<String>){
        if(AppUtils.isAppDebug()) return

        // The same list object that getUrlList returns is cleared and refilled, so callers holding
        // it see the new order.
        urlList.clear()
        urlList.addAll(leftUrls)
        for(url in serverUrls){
            if(!failedUrls.contains(url) && !urlList.contains(url)){
                urlList.add(url)
            }
        }
        urlList.addAll(failedUrls)

        PrefersUtil.saveList("base_url_list",urlList)
        Log.d(TAG, "updateUrlList->left:$leftUrls")
        Log.d(TAG, "updateUrlList->server:$serverUrls")
        Log.d(TAG, "updateUrlList->failed:$failedUrls")
        Log.d(TAG, "updateUrlList->final:$urlList")
    }
    fun isFirstStartApp(): Boolean {
        // This stays true until setFirstStartApp(false) stores 1.
        return PrefersUtil.getInt("isFirst", 0) == 0
    }
    fun setFirstStartApp(isFirst: Boolean) {
        PrefersUtil.save("isFirst", if (isFirst) 0 else 1)
    }
}
