package com.galsatix.vpn.ui.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.allenliu.versionchecklib.v2.callback.CustomVersionDialogListener;
import com.blankj.utilcode.util.StringUtils;
import com.jalderio.vpn.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Holds only static members, so callers never need an instance.
 */
public class Utils {

    /**
     * Shadowsocks url prefix.
     */
    private static final String SSR_PREFIX = "ssr://";

    /**
     * Density as the system reported it before the first override. A zero value doubles as the
     * flag that setCustomDensity has not run yet, and the scaled-density math divides by it.
     */
    private static float sNoncompatDensity;
    /**
     * Original scaled density, which carries the user's font scale. The callback below refreshes
     * it when the configuration changes.
     */
    private static float sNoncompatScaledDensity;

    /**
     * （宽度适配）
     */
    public static void setCustomDensity(final Application application) {
        final DisplayMetrics appDisplayMetrics = application.getResources().getDisplayMetrics();

        // Only the first call captures the originals and registers the callback, so later calls
        // reuse the cached values instead of reading back metrics they already overwrote.
        if (sNoncompatDensity == 0) {
            sNoncompatDensity = appDisplayMetrics.density;
            sNoncompatScaledDensity = appDisplayMetrics.scaledDensity;
            // 只需要注册一次就行,第一次初始化的时候就会每次屏幕旋转都会回调该方法
            application.registerComponentCallbacks(new ComponentCallbacks() {
                @Override
                public void onConfigurationChanged(Configuration newConfig) {
                    // Only the cached scaled density changes here; the overridden metrics change
                    // again only when setCustomDensity is called once more.
                    if (newConfig != null && newConfig.fontScale > 0) {
                        sNoncompatScaledDensity =
                                application.getResources().getDisplayMetrics().scaledDensity;
                    }
                }

                @Override
                public void onLowMemory() {
                }
            });

        }
        // 计算目标density（density px = 1/160 英寸），宽度相对于360dp  。
        // 目前以UI图宽度为360的教为准
        final float targetDensity = appDisplayMetrics.widthPixels / 360f;

        // 根据目标的density 同比例计算 字体的的 ScaledDensity（scale-independent pixels）
        final float targetScaledDensity = sNoncompatScaledDensity / sNoncompatDensity * targetDensity;
        // 计算像素密度（dpi）
        final int targetDensityDpi = (int) (160 * targetDensity);

        // 替换Activity的density值为统一的目标值
        appDisplayMetrics.density = targetDensity;
        // With a width of 1080 pixels the target density is 3.0 and densityDpi is 480. If the
        // originals were 2.75 and 3.3, the scaled density becomes 3.3 / 2.75 × 3.0 = 3.6, which
        // keeps the user's 1.2 font ratio.
        appDisplayMetrics.scaledDensity = targetScaledDensity;
        appDisplayMetrics.densityDpi = targetDensityDpi;

        // 替换Application的density值为统一的目标值
        final DisplayMetrics appDisplayMetrics2 = application.getResources().getDisplayMetrics();
        // These metrics are read again from the same application resources, and the three targets
        // are written to them.
        appDisplayMetrics2.density = targetDensity;
        appDisplayMetrics2.scaledDensity = targetScaledDensity;
        appDisplayMetrics2.densityDpi = targetDensityDpi;
    }

    /**
     * 秒数转两位秒字符串，满一分钟时返回59
     */
    public static String timeFormats(long seconds) {
        // Any input of 60 seconds or more takes the first branch. Below that, 7 becomes "07" and
        // 42 stays "42".
        long minute = seconds / 60;
        long remainingSeconds = seconds % 60;
        if (minute > 0) {
            return "59";
        } else {
            return String.format("%s", remainingSeconds < 10 ? "0" + remainingSeconds : remainingSeconds);
        }
    }

    public static String getUniqueId(Context mContext) {
        // ANDROID_ID and Build.SERIAL are joined before hashing. If MD5 is unavailable, the raw
        // joined string is returned, so the result is not always 32 hex characters.
        String id = Settings.Secure.getString(mContext.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID) + Build.SERIAL;
        try {
            return toMD5(id);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Returns lowercase hex: the 16-byte digest becomes 32 characters. The text is encoded with
     * the platform default charset before hashing.
     */
    public static String toMD5(String text) throws NoSuchAlgorithmException {
        //获取摘要器 MessageDigest
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        //通过摘要器对字符串的二进制字节数组进行hash计算
        byte[] digest = messageDigest.digest(text.getBytes());
        StringBuilder sb = new StringBuilder();

        for (byte b : digest) {
            //获取低八位有效值
            int i = b & 0xff;
            //将整数转化为16进制
            String hexString = Integer.toHexString(i);
            // Masking with 0xff turns a negative byte such as -1 into 255, which prints as "ff". A
            // value under 16, such as 10, gives "a", and this step pads it to "0a" so that every
            // byte takes exactly two characters.
            if (hexString.length() < 2) {
                //如果是一位的话，补0
                hexString = 0 + hexString;
            }
            sb.append(hexString);
        }
        return sb.toString();
    }

    public static ArrayList<String> StringToList(String str) {
        // Null or empty input returns null rather than an empty list.
        if (str == null || str.equals("")) {
            return null;
        }
        str = str.substring(6);
        ArrayList<String> list = new ArrayList<>();
        String[] strArray = str.split(SSR_PREFIX);
        for (String s : strArray) {
            list.add(SSR_PREFIX + s);
        }
        return list;
    }

    /**
     * 快速比较两个时间的大小
     */

    public static int timeCompare(String startTime, String endTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
        // Stays 0 when either string fails to parse, null included. 1, 2 and 3 mean the end is
        // earlier than, equal to or later than the start; an end one second before the start gives
        // 1.
        int result = 0;
        try {
            Date date1 = sdf.parse(startTime);
            Date date2 = sdf.parse(endTime);
            if (date2.getTime() < date1.getTime()) {
                result = 1;
            } else if (date2.getTime() == date1.getTime()) {
                result = 2;
            } else if (date2.getTime() > date1.getTime()) {
                result = 3;
            }
        } catch (Exception e) {
        }
        return result;

    }

    /**
     * 获取当前日期
     */
    public static String getDate() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.format(new Date(System.currentTimeMillis()));
    }

    /**
     * 根据旧日期获取特定的新日期
     */
    public static String getGDate(String odlDate, int num) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = sdf.parse(odlDate);//初始日期
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            // Calendar.DATE adds whole days and carries over into months and years. A negative num
            // moves backward.
            c.add(Calendar.DATE, num);
            return sdf.format(c.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The empty string signals that odlDate did not match the pattern.
        return "";
    }

    /**
     * 判断屏幕是否有刘海
     */
    public static boolean hasNotchInScreen(Activity activity) {
        // From API 28 the cutout comes from the decor view's root window insets, which exist only
        // once the view is attached, so this needs a shown window. A non-null cutout counts as a
        // notch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout displayCutout = activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            return displayCutout != null;
        }

        // Below API 28 the choice falls to the manufacturer string, compared case-insensitively. A
        // manufacturer outside the four branches reports no notch.
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer.isEmpty()) {
            return false;
        }
        if (manufacturer.equalsIgnoreCase("HUAWEI")) {
            return hasNotchHw(activity);
        } else if (manufacturer.equalsIgnoreCase("xiaomi")) {
            return hasNotchXiaoMi(activity);
        } else if (manufacturer.equalsIgnoreCase("oppo")) {
            return hasNotchOPPO(activity);
        } else if (manufacturer.equalsIgnoreCase("vivo")) {
            return hasNotchVIVO(activity);
        } else {
            return false;
        }
    }

    /**
     * vivo 是否有刘海屏
     */
    private static boolean hasNotchVIVO(Activity activity) {
        // Calls a static method of a hidden platform class by reflection, passing the flag value
        // shown. The class argument to invoke is ignored for a static method, and any failure,
        // including an absent class, leaves false.
        boolean ret = false;
        try {
            Class FtFeature = Class.forName("android.util.FtFeature");
            Method get = FtFeature.getMethod("isFeatureSupport", int.class);

            ret = (boolean) get.invoke(FtFeature, 0x00000020);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }


    /**
     * oppo是否有刘海屏
     */
    private static boolean hasNotchOPPO(Activity activity) {
        // Uses only the package manager's system-feature list, so this probe needs no reflection.
        return activity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    /**
     * 小米是否有刘海屏
     */
    private static boolean hasNotchXiaoMi(Activity activity) {
        boolean ret = false;
        try {
            Class SystemProperties = Class.forName("android.os.SystemProperties");
            Method get = SystemProperties.getMethod("getInt", String.class, int.class);

            // Reads an integer system property through the hidden SystemProperties.getInt with a
            // default of 0. Only a value of exactly 1 counts as a notch.
            ret = (int) (get.invoke(SystemProperties, "ro.miui.notch", 0)) == 1;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 华为是否有刘海屏
     */
    @SuppressLint("PrivateApi")
    private static boolean hasNotchHw(Activity activity) {
        boolean ret = false;
        try {
            ClassLoader cl = activity.getClassLoader();
            // Loads the class through the activity's class loader. Unlike the other probes,
            // failures are swallowed without printing a stack trace.
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            ret = (boolean) get.invoke(HwNotchSizeUtil);
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * 获取软件的版本名称
     */

    public static String getAppVersionName(Context mContext) {
        // Stays empty when the package lookup throws.
        String versionName = "";
        try {
            versionName = mContext
                    .getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("", e.getMessage());
        }
        return versionName;
    }

    /**
     * 获取App版本号
     *
     * @return App版本号
     */
    public static int getAppVersionCode() {
        // Takes the package name from the application held by the utilcode library, so this relies
        // on that library having an application.
        return getAppVersionCode(com.blankj.utilcode.util.Utils.getApp().getPackageName());
    }

    /**
     * 获取App版本号
     *
     * @param packageName 包名
     * @return App版本号
     */
    public static int getAppVersionCode(final String packageName) {
        // -1 covers a blank package name, a package that is not installed, and a null PackageInfo.
        if (StringUtils.isSpace(packageName)) return -1;
        try {
            PackageManager pm = com.blankj.utilcode.util.Utils.getApp().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            return pi == null ? -1 : pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return -1;
        }
    }

    //long毫秒转date
    public static String getDateToString(long milSecond) {
        // milSecond is read as epoch milliseconds and formatted in the device default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date(milSecond);
        return simpleDateFormat.format(date);
    }

    /**
     * 获取当前国家
     */
    public static String getCountry(String con) {
        // Tests substrings in a fixed order and returns the first key found, so a string holding
        // two keys yields the one listed earlier. No match gives the fallback key, and a null con
        // throws NullPointerException.
        if (con.indexOf("aierlan") != -1) {
            return "aierlan";
        } else if (con.indexOf("aodaliya") != -1) {
            return "aodaliya";
        } else if (con.indexOf("bolan") != -1) {
            return "bolan";
        } else if (con.indexOf("danmai") != -1) {
            return "danmai";
        } else if (con.indexOf("deguo") != -1) {
            return "deguo";
        } else if (con.indexOf("eluosi") != -1) {
            return "eluosi";
        } else if (con.indexOf("faguo") != -1) {
            return "faguo";
        } else if (con.indexOf("fenlan") != -1) {
            return "fenlan";
        } else if (con.indexOf("helan") != -1) {
            return "helan";
        } else if (con.indexOf("jianada") != -1) {
            return "jianada";
        } else if (con.indexOf("meiguo") != -1) {
            return "meiguo";
        } else if (con.indexOf("moerduowa") != -1) {
            return "moerduowa";
        } else if (con.indexOf("nuowei") != -1) {
            return "nuowei";
        } else if (con.indexOf("putaoya") != -1) {
            return "putaoya";
        } else if (con.indexOf("riben") != -1) {
            return "riben";
        } else if (con.indexOf("saierweiya") != -1) {
            return "saierweiya";
        } else if (con.indexOf("siluofake") != -1) {
            return "siluofake";
        } else if (con.indexOf("taiguo") != -1) {
            return "taiguo";
        } else if (con.indexOf("taiwan") != -1) {
            return "taiwan";
        } else if (con.indexOf("wukelan") != -1) {
            return "wukelan";
        } else if (con.indexOf("xianggang") != -1) {
            return "xianggang";
        } else if (con.indexOf("xibanya") != -1) {
            return "xibanya";
        } else if (con.indexOf("xinjiapo") != -1) {
            return "xinjiapo";
        } else if (con.indexOf("yingguo") != -1) {
            return "yingguo";
        } else if (con.indexOf("yuenan") != -1) {
            return "yuenan";
        } else if (con.indexOf("zhongguo") != -1) {
            return "zhongguo";
        } else {
            return "zidong";
        }
    }

    public static String getCountryName(String con) {
        // Follows the same key order as getCountry and returns the matching display label. A key
        // added to one method needs the same position in the other, or the two can disagree.
        if (con.indexOf("aierlan") != -1) {
            return "爱尔兰";
        } else if (con.indexOf("aodaliya") != -1) {
            return "澳大利亚";
        } else if (con.indexOf("bolan") != -1) {
            return "波兰";
        } else if (con.indexOf("danmai") != -1) {
            return "丹麦";
        } else if (con.indexOf("deguo") != -1) {
            return "德国";
        } else if (con.indexOf("eluosi") != -1) {
            return "俄罗斯";
        } else if (con.indexOf("faguo") != -1) {
            return "法国";
        } else if (con.indexOf("fenlan") != -1) {
            return "芬兰";
        } else if (con.indexOf("helan") != -1) {
            return "荷兰";
        } else if (con.indexOf("jianada") != -1) {
            return "加拿大";
        } else if (con.indexOf("meiguo") != -1) {
            return "美国";
        } else if (con.indexOf("moerduowa") != -1) {
            return "摩尔多瓦";
        } else if (con.indexOf("nuowei") != -1) {
            return "挪威";
        } else if (con.indexOf("putaoya") != -1) {
            return "葡萄牙";
        } else if (con.indexOf("riben") != -1) {
            return "日本";
        } else if (con.indexOf("saierweiya") != -1) {
            return "塞尔维亚";
        } else if (con.indexOf("siluofake") != -1) {
            return "斯洛伐克";
        } else if (con.indexOf("taiguo") != -1) {
            return "泰国";
        } else if (con.indexOf("taiwan") != -1) {
            return "台湾";
        } else if (con.indexOf("wukelan") != -1) {
            return "乌克兰";
        } else if (con.indexOf("xianggang") != -1) {
            return "香港";
        } else if (con.indexOf("xibanya") != -1) {
            return "西班牙";
        } else if (con.indexOf("xinjiapo") != -1) {
            return "新加坡";
        } else if (con.indexOf("yingguo") != -1) {
            return "英国";
        } else if (con.indexOf("yuenan") != -1) {
            return "越南";
        } else if (con.indexOf("zhongguo") != -1) {
            return "中国";
        } else {
            return "自动匹配";
        }
    }


    /**
     * 转化为整数
     */
    public static String getNum(String num) {
        //判断是否小数点后是否有值
        if ("00".equals(num.substring(num.indexOf(".") + 1))) {
            // For "12.00" the part after the point is "00", so "12" is returned. Without a point,
            // indexOf gives -1 and the whole string is compared with "00".
            return num.substring(0, num.indexOf("."));
        }
        // Any other input loses only its last character, so "12.50" becomes "12.5".
        return num.substring(0, num.length() - 1);
    }

    /**
     * 判断小数点后是否有值
     */
    public static String getOldNum(String num) {
        //判断是否小数点后是否有值
        if ("0".equals(num.substring(num.indexOf(".") + 1))) {
            // Only a single trailing "0" counts: "5.0" becomes "5", while "5.00" and "5.5" are
            // returned unchanged.
            return num.substring(0, num.indexOf("."));
        }
        return num;
    }

    /**
     * 保留一位小数  小于1 显示0
     */
    public static String keepOneDecimalPlaces(long muS) {
        // Zero and every negative value short-circuit to "0".
        if (muS < 1) {
            return "0";
        }
        // The input is a long, so the pattern always adds a ".0" tail: 5 gives "5.0" and 1234
        // gives "1234.0".
        String formatted = new DecimalFormat("#.0").format(muS);
        Log.w("tag", formatted);
        return formatted;
    }

    /**
     * 创建自定义版本更新
     * boolean isforce  是否强制更新
     */
    public static CustomVersionDialogListener createCustomDialog(boolean isforce) {
        // The returned listener builds a fresh dialog each time the version-check library asks for
        // one. isforce is captured, so a given listener always shows the close icon or always
        // hides it.
        return (context, versionBundle) -> {
            Dialog dialog = new Dialog(context, R.style.CustomDialog);
            dialog.setContentView(R.layout.dialog_update);
            // Touches outside the dialog do not dismiss it.
            dialog.setCanceledOnTouchOutside(false);
            TextView tvUpdateContent = dialog.findViewById(R.id.tv_update_content);
            ImageView versionchecklib_version_dialog_cancel_close = dialog.findViewById(R.id.versionchecklib_version_dialog_cancel);
            tvUpdateContent.setText(versionBundle.getContent());
            // When isforce is true the close icon is GONE, leaving no close icon to tap. When
            // false it is shown.
            if (isforce) {
                versionchecklib_version_dialog_cancel_close.setVisibility(View.GONE);
            } else {
                versionchecklib_version_dialog_cancel_close.setVisibility(View.VISIBLE);
            }
            return dialog;
        };
    }

    //生成随机数
    public static int getRandomNum(int size) {
        Random random = new Random();
        // The result is in 0..size-1. A size below 1 makes nextInt throw IllegalArgumentException.
        return random.nextInt(size);
    }

    public static boolean isQQClientAvailable(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        // Walks every installed package and stops at the first exact package-name match. A null
        // list or no match gives false.
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        if (pinfo != null) {

            for (int i = 0; i < pinfo.size(); i++) {
                if (pinfo.get(i).packageName
                        .equals("com.tencent.mobileqq")) {
                    return true;
                }

            }
        }
        return false;
    }

    /**
     * 设置系统剪贴板赋值
     *
     * @param context
     * @param copyStr 要复制的内容
     */
    public static void setClipboard(Context context, String copyStr) {
        try {
            // Any exception is swallowed, so the caller gets no sign that the copy failed. "Label"
            // is only the clip's description.
            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // 将文本内容放到系统剪贴板里。
            cm.setPrimaryClip(ClipData.newPlainText("Label", copyStr));
        } catch (Exception e) {
        }
    }

    /**
     * Shared by every formatNum call. The '#' digits drop trailing zeros, so 3.14159 gives "3.14"
     * and 2.0 gives "2".
     */
    static DecimalFormat decimalFormat = new DecimalFormat("#.##");

    /**
     * 近似0.00
     */
    public static String formatNum(float f) {
        return decimalFormat.format(f);

    }

    /**
     * 设置手机号码部分字符为*
     *
     * @param phone 手机号码
     * @return string 隐藏后的手机号码
     **/
    public static String settingPhone(String phone) {
        // Masks each eleven-digit run shaped 3+4+4: the middle four become asterisks, so
        // 12345678901 becomes 123****8901. Strings with no such run come back unchanged.
        return phone.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
    }

    /**
     * 设置部分字符为*
     *
     * @param email 邮箱
     * @return String 隐藏邮箱部分字符后的电子邮箱
     **/
    public static String settingEmail(String email) {
        // For a local part of six word characters, \w? takes the first, \w+ greedily takes the
        // middle four and \w takes the last before @. The first and last survive, and exactly four
        // asterisks replace the middle whatever its length. The domain needs one dotted label of
        // lowercase letters and allows a second.
        return email.replaceAll("(\\w?)(\\w+)(\\w)(@\\w+\\.[a-z]+(\\.[a-z]+)?)", "$1****$3$4");
    }

    /**
     * 保存图片到相册
     *
     * @param context  上下文
     * @param bmp      要保存的图片
     * @param fileName 保存文件名
     * @return 图片是否压缩写入成功
     */

    public static boolean saveImageToGallery(Context context, Bitmap bmp, String fileName) {

        // 首先保存图片

        String storePath = Environment.getExternalStorageDirectory().getPath();

        // fileName is resolved against the external storage root and may include subfolders, which
        // the next step creates.
        File file = new File(storePath, fileName);

        // 父目录不存在则创建，文件不存在则新建
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        if (!file.exists()) {
            try {
                // A failed createNewFile is only logged. The stream opened below still creates the
                // file if it can.
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try (FileOutputStream fos = new FileOutputStream(file)) {
            // Writes JPEG at quality 80. This compress result becomes the return value, and the
            // scan broadcast is sent either way.
            boolean compressed = bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.flush();
            fos.close();
            Uri uri = Uri.fromFile(file);
            // 最后通知图库更新
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            return compressed;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when opening or writing the stream throws IOException.
        return false;
    }

    public static int getResourceId(String imageName) {
        try {
            // 根据图片的名字找到对应的id
            Class mipmap = R.mipmap.class;
            // Looks up a public static field of R.mipmap by its exact name. getInt ignores its
            // argument for a static field, so passing imageName there has no effect.
            Field field = mipmap.getField(imageName);
            return field.getInt(imageName);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // 如果没有在"mipmap"下找到imageName,将会返回0
            return 0;
        }
    }
}
