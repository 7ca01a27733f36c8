/*
 * Holds the parsed line profiles and the selected line in memory. updateLines decodes a Base64
 * payload, or reuses the copy stored under "is_peizhi", drops its first two entries and parses the
 * rest into profiles, then posts LINK_UPDATE. checkLastLine restores the saved line or falls back
 * to autoSelectLine. autoSelectLine filters by level, round-trip time and heartbeat against the
 * registration date. setCurLine publishes the choice on LiveEventBus and stores its name as
 * "Last_Line". The getters return new lists, so callers cannot change the internal list through
 * them.
 */
package com.galsatix.vpn.repository

import android.util.Log
import com.jalderio.svpn.database.Profile
import com.jalderio.svpn.utils.Parser
import com.jalderio.vpn.util.Base64Utils
import com.jalderio.vpn.util.PrefersUtil
import com.lu.lulib.liveeventbus.LiveEventBus
import com.galsatix.vpn.eventBus.LEventBus
import com.galsatix.vpn.ui.util.Utils
import java.text.ParsePosition
import java.text.SimpleDateFormat

object LineRepository {

    private val profiles = ArrayList<Profile>()
    private var curProfile : Profile? = null

    fun updateLines(links:String){
        val tmpList = Utils.StringToList(Base64Utils.decode(links))
        // The list is saved before trimming, so the stored copy still holds the two leading
        // entries, which the no-argument overload drops again.
        PrefersUtil.saveList("is_peizhi",tmpList)
        // With fewer than two entries nothing is removed, so a single entry is parsed as a line.
        if(tmpList.size >= 2){
            for(i in 0..1){
                tmpList.removeAt(0)
            }
        }

        profiles.clear()
        tmpList.forEach {
            // An entry keeps only the first profile Parser.findAllSsr finds in it, and an entry
            // that yields none is skipped.
            val profile: Profile? = if (Parser.findAllSsr(it).size > 0) {
                Parser.findAllSsr(it)[0]
            } else {
                null
            }
            profile?.let {
                profiles.add(profile)
            }
        }
        Log.d("LineRepository","profiles size:"+profiles.size)
        // The event is posted after profiles is rebuilt, so listeners reading the lines see the
        // new set.
        LiveEventBus.get().with(LEventBus.LINK_UPDATE).post(true)
        PrefersUtil.save("is_ok","1")
    }

    fun updateLines(){
        // This rebuilds from the raw list that updateLines(links) saved, trimming the same two
        // leading entries.
        val tmpList = PrefersUtil.getList("is_peizhi")
        if(tmpList.size >= 2){
            for(i in 0..1){
                tmpList.removeAt(0)
            }
        }

        profiles.clear()
        tmpList.forEach {
            val profile: Profile? = if (Parser.findAllSsr(it).size > 0) {
                Parser.findAllSsr(it)[0]
            } else {
                null
            }
            profile?.let {
                profiles.add(profile)
            }
        }
        LiveEventBus.get().with(LEventBus.LINK_UPDATE).post(true)
        PrefersUtil.save("is_ok","1")
    }
    fun checkLastLine(lineLevel: Int){
        val lastLine = PrefersUtil.getLastLine()
        if(lastLine.isEmpty()){
            autoSelectLine(lineLevel)
            return
        }else{
            // With no profiles loaded, nothing is selected, and the current line stays as it was.
            if(profiles.size == 0){
                return
            }
            // The saved line is restored only if it is still within the allowed level. Otherwise a
            // new line is chosen automatically.
            val lines = getLinesByLevel(lineLevel)
            lines.forEach { profile ->
                if(profile.name == lastLine){
                    setCurLine(profile)
                    return
                }
            }
            autoSelectLine(lineLevel)
        }
    }

    /**
     * Returns 1 when no profiles are loaded or none is within the level, 3 when the chosen line
     * has the same name as the current one, and 2 otherwise.
     */
    fun autoSelectLine(lineLevel: Int):Int{
        if(profiles.size == 0){
            return 1
        }
        //按线路等级选
        var isLast = false
        // Only profiles with node_class up to lineLevel are included, e.g. level 3 keeps classes 1
        // to 3.
        val profileListAll = getLinesByLevel(lineLevel)
        val lines200 = ArrayList<Profile>()
        profileListAll.forEach {
            if(it.rtts < 200){
                lines200.add(it)
            }
        }
        val linesHeatBeatBefore = ArrayList<Profile>()
        val linesHeatBeatAfter = ArrayList<Profile>()
        // The heartbeat split happens only when user info exists with a non-empty reg_date.
        // Otherwise both heartbeat lists stay empty and selection falls through to lines200 or all
        // lines. Example: regTime 1000, heartbeats 900 and 1200 put 900 in before and 1200 in
        // after.
        PrefersUtil.getUserInfo()?.let {
            val regDate = it.reg_date
            if(regDate.isNotEmpty()){
                val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                val dateTime = simpleDateFormat.parse(regDate, ParsePosition(0))
                // Milliseconds are divided by 1000, giving seconds since the epoch.
                val regTime = dateTime.time / 1000
                Log.d("LineRepository","reg_time:$regTime")
                if(lines200.size > 0){
                    lines200.forEach {
                        if(it.node_heartbeat < regTime){
                            linesHeatBeatBefore.add(it)
                        }else{
                            linesHeatBeatAfter.add(it)
                        }
                    }
                }else{
                    profileListAll.forEach {
                        if(it.node_heartbeat < regTime){
                            linesHeatBeatBefore.add(it)
                        }else{
                            linesHeatBeatAfter.add(it)
                        }
                    }
                }
            }
        }
        lateinit var curLine: Profile
        profileListAll.forEach {
            Log.d("LineRepository","line id ${it.node_id} node_heartbeat:${it.node_heartbeat}")
        }
        lines200.forEach{
            Log.d("LineRepository","line200 id ${it.node_id} node_heartbeat:${it.node_heartbeat}")
        }
        // The order of preference is heartbeat-after, then heartbeat-before, then under-200 rtts,
        // then all lines. The heartbeat sort only orders ties, because getRandomFromSmallest
        // re-sorts stably by elapsed.
        if(linesHeatBeatAfter.size > 0){
            if(linesHeatBeatAfter.size > 1){
                linesHeatBeatAfter.sortBy {
                    it.node_heartbeat
                }
            }
            // This list is non-empty here, so the result cannot be null.
            curLine = linesHeatBeatAfter.getRandomFromSmallest(5)!!
            Log.d("LineRepository","linesHeatBeatAfter tmpLine id ${curLine.node_id} node_heartbeat:${curLine.node_heartbeat}")
        }else if(linesHeatBeatBefore.size > 0){
            if(linesHeatBeatBefore.size > 1){
                linesHeatBeatBefore.sortBy {
                    it.node_heartbeat
                }
            }
            curLine = linesHeatBeatBefore.getRandomFromSmallest(5)!!
            Log.d("LineRepository","linesHeatBeatBefore tmpLine id ${curLine.node_id} node_heartbeat:${curLine.node_heartbeat}")
        }else{
            if(lines200.size > 0){
                if(lines200.size > 1){
                    lines200.sortBy {
                        it.node_heartbeat
                    }
                }
                curLine = lines200.getRandomFromSmallest(5)!!
            }else{
                if(profileListAll.size > 1){
                    profileListAll.sortBy {
                        it.node_heartbeat
                    }
                }
                // An empty level list gives no line, and the method returns 1.
                curLine = profileListAll.getRandomFromSmallest(5) ?: return 1
            }
            Log.d("LineRepository","curLine id ${curLine.node_id} node_heartbeat:${curLine.node_heartbeat}")
        }
        linesHeatBeatAfter.forEach{
            Log.d("LineRepository","linesHeatBeatAfter line id ${it.node_id} node_heartbeat:${it.node_heartbeat}")
        }
        linesHeatBeatBefore.forEach{
            Log.d("LineRepository","linesHeatBeatBefore line id ${it.node_id} node_heartbeat:${it.node_heartbeat}")
        }
        // The comparison is by name, and it must happen before setCurLine replaces curProfile.
        if(curLine.name == curProfile?.name ){
            isLast = true
        }
        setCurLine(curLine)
        if(isLast){
            return 3
        }
        return 2
    }

    fun setCurLine(profile:Profile){
        curProfile = profile
        // Listeners are notified before the name is saved as the last line, which checkLastLine
        // later matches by name.
        LiveEventBus.get().with<Profile>(LEventBus.LINK, null).post(curProfile)
        PrefersUtil.save("Last_Line",profile.name)
    }

    fun getCurLine():Profile{
        if(curProfile == null){
            // The placeholder Profile is stored and kept, so repeated calls return the same object
            // until a line is set.
            curProfile = Profile()
        }
        return curProfile!!
    }

    fun getLinesByLevel(level: Int):ArrayList<Profile>{
        val tmpList = ArrayList<Profile>()
        profiles.forEach{
            if(it.node_class <= level){
                tmpList.add(it)
            }
        }
        return tmpList
    }
    fun getSeniorLines():ArrayList<Profile>{
        val tmpList = ArrayList<Profile>()
        profiles.forEach{
            // A class below 4 whose name contains "IEPL" is returned by both this method and
            // getNormalLines.
            if(it.node_class >= 4 || it.name.contains("IEPL")){
                tmpList.add(it)
            }
        }
        return tmpList
    }
    fun getNormalLines():ArrayList<Profile>{
        val tmpList = ArrayList<Profile>()
        profiles.forEach{
            if(it.node_class < 4){
                tmpList.add(it)
            }
        }
        return tmpList
    }
    fun getAllLines():ArrayList<Profile>{
        val tmpList = ArrayList<Profile>()
        profiles.forEach{
            tmpList.add(it)
        }
        return tmpList
    }
    /**
     * The profiles are replaced without posting LINK_UPDATE, unlike updateLines.
     */
    fun setAllLines(list:ArrayList<Profile>){
        profiles.clear()
        profiles.addAll(list)
    }

    /**
     * Takes the count lines with the smallest elapsed and returns the last one whose name contains
     * "高级", else a random one. Example: elapsed [30,10,50,20,40,60] with count 5 gives
     * 10,20,30,40,50.
     */
    fun ArrayList<Profile>.getRandomFromSmallest(count: Int): Profile? {
        if (this.isEmpty()) return null

        val randomCount = minOf(count, size) // 避免超过列表长度
        var haveVip = false
        var vipLine: Profile? = null

        val smallestElements = this
            .sortedBy { it.elapsed } // 按数值从小到大排序
            .take(randomCount)  // 取前 count 个最小值
        // 有高级线路时取最后一条高级线路，否则随机选一条
        smallestElements.forEach { itt ->
            if(itt.name.contains("高级")){
                haveVip = true
                vipLine = itt
            }
        }
        if(haveVip){
            return vipLine
        }

        return smallestElements.random()
    }
}
