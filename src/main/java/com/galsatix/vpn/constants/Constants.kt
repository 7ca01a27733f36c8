/*
 * Groups integer codes for membership level, shop level, shop payment type and the email and phone
 * operations, plus display labels and background images for membership levels. Each VipConfig list
 * holds four entries in the same order as the four UserVipType codes, Normal through Super.
 */
package com.galsatix.vpn.constants

import com.jalderio.vpn.R

object Constants {

    object UserVipType {
        const val Normal = 1    //免费
        const val Try = 2    //试用
        const val Senior = 3    //普通
        const val Super = 4     //高级
    }

    object VipConfig {
        /**
         * All VipConfig lists are mutable and shared through the object, so a change made by any
         * caller is seen everywhere. Their valid indexes are 0 to 3.
         */
        val vip_line_type_configs = mutableListOf("免费线路", "试用普通线路", "普通线路", "高级线路")
        val vip_vip_type_configs_1 = mutableListOf("免费会员", "免费试用", "普通会员", "高级会员")
        val vip_vip_type_configs_1_1 = mutableListOf("免费会员", "免费试用", "普通会员", "高级会员")
        val vip_vip_type_configs_2 = mutableListOf("会员已到期", "免费已到期", "会员已到期", "会员已到期")

        val vip_vip_type_back_configs_1 = mutableListOf(R.mipmap.ic_home_vip_back_01, R.mipmap.ic_home_vip_back_02, R.mipmap.ic_home_vip_back_03, R.mipmap.ic_home_vip_back_04)
        /**
         * Every entry here is the same image, so this list gives one background whatever the
         * position.
         */
        val vip_vip_type_back_configs_2 = mutableListOf(R.mipmap.ic_home_vip_back_00, R.mipmap.ic_home_vip_back_00, R.mipmap.ic_home_vip_back_00, R.mipmap.ic_home_vip_back_00)
    }

    object Shop_Level{
        const val NORMAL = 0
        const val SENIOR = 1
    }

    object EmailOperate {
        val login = 1
        val bind = 2
        val forgetPass = 3
    }

    /**
     * Codes 1 to 3 match EmailOperate's codes, and only PhoneOperate adds 4.
     */
    object PhoneOperate {
        val login = 1
        val bind = 2
        val forgetPass = 3
        val addbank = 4
    }

    object ShopType {
        const val RMB = 1
        const val XB = 2
        const val Ads = 3
    }

}
