/*
 * Gathers device and environment values for reporting: a per-install visitor id kept in
 * app-private SharedPreferences, OS and build fields, screen size in pixels and size class,
 * network type, carrier, time zone offset, an emulator guess and the locale language. Every method
 * except getDistinctId is a stateless read of Build, TimeZone, resources or a system service.
 * getDistinctId writes once, on its first call, and returns the stored value after that.
 */
package com.nortalor.tools;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.TimeZone;
import java.util.UUID;

/**
 * description ：设备信息获取
 */
public class HyDeviceApis {

    //访客id：首次生成后存入 SharedPreferences
    public static String getDistinctId(Activity activity){
        SharedPreferences preferences = activity.getSharedPreferences("NortaLor", Context.MODE_PRIVATE);
        String distinctId = preferences.getString("zl_distinct_id", null);
        if(distinctId == null){
            distinctId = UUID.randomUUID().toString();
            // apply() writes to disk in the background but updates the in-memory preferences at
            // once, so later calls in the same process read this same id.
            preferences.edit().putString("zl_distinct_id", distinctId).apply();
        }
        return distinctId;
    }

    public static String getSystemVersion(){
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceBrand(){
        return Build.BRAND;
    }

    public static String getDeviceModel(){
        return Build.MODEL;
    }

    public static String getOsType(){
        return "Android";
    }

    public static String getAndroidID(Activity activity){
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static int getScreenWidth(Activity activity){
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Activity activity){
        return activity.getResources().getDisplayMetrics().heightPixels;
    }

    public static String getDeviceType(Activity activity){
        // Only the size bits of screenLayout are kept. LARGE and XLARGE count as Tablet, while
        // SMALL, NORMAL and UNDEFINED (0) fall below LARGE and count as Phone.
        int size = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "Tablet" : "Phone";
    }

    //WIFI、MOBILE …，无网络时为 NULL
    public static String getNetworkType(Activity activity){
        NetworkInfo info = activity.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which is mapped to the text
        // "NULL" rather than returned as null.
        return info == null ? "NULL" : info.getTypeName();
    }

    public static String getCarrier(Activity activity){
        return activity.getSystemService(TelephonyManager.class).getNetworkOperatorName();
    }

    //时区偏移（小时），UTC+5:30 为 5.5
    public static double getZoneOffset(){
        // The offset is taken at the current instant, so daylight saving is included, and western
        // zones come out negative; for example, UTC-3:30 gives -12600000 / 3600000.0 = -3.5.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000.0;
    }

    public static boolean getIsEmulator(Activity activity){
        // A heuristic: any one of these build markers is enough to return true, and a device
        // showing none of them returns false.
        return Build.FINGERPRINT.startsWith("generic") || Build.MANUFACTURER.startsWith("generic")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu");
    }

    public static String getSystemLanguageType(Activity activity){
        // Only the first locale in the user's preference list is used, and only its language code,
        // so "zh-TW" yields "zh".
        return activity.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }
}
