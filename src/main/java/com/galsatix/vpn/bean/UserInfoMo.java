package com.galsatix.vpn.bean;

import com.galsatix.vpn.constants.Constants;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The user as the server gives it. Dates are "yyyy-MM-dd HH:mm:ss"; availableTransfer is in bytes.
 */
public class UserInfoMo {
    public int id;
    public int vip_level;
    public String class_expire = "";
    public String reg_date = "";
    public long availableTransfer;
    private SubLink subLink;

    public static class SubLink {
        public String ssr;
    }

    public SubLink getSubLink() {
        return subLink;
    }

    public double getAvailableTransferGB() {
        return availableTransfer / 1024.0 / 1024.0 / 1024.0;
    }

    public double getAvailableTransferMB() {
        return availableTransfer / 1024.0 / 1024.0;
    }

    /**
     * Milliseconds from now until class_expire, negative once it has passed; read again on every call.
     */
    public long getAvailableTime() {
        Date expire = class_expire == null ? null
                : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(class_expire, new ParsePosition(0));
        return expire == null ? 0 : expire.getTime() - System.currentTimeMillis();
    }

    /**
     * A paid level (Senior or Super) that has not expired.
     */
    public boolean isVIP() {
        return vip_level >= Constants.UserVipType.Senior && getAvailableTime() > 0;
    }

    @Override
    public String toString() {
        return "UserInfoMo{id=" + id + ", vip_level=" + vip_level + ", class_expire=" + class_expire + "}";
    }
}
