/*
 * Static helpers that read the host app's package name, manifest meta-data, version fields and
 * first install time through the PackageManager. Each lookup that can throw NameNotFoundException
 * catches it, prints the stack trace and returns its starting value. That value is null for the
 * app id, app key and version fields, and an empty string for the install time.
 */
package com.nortalor.tools;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * description ：app 信息获取
 */
public class HyAppApis {

    //从清单文件中获取appID
    public static String  getAppId(Activity activity){
        // Returns null when the meta-data or its NortaLor_AppID entry is absent. NortaLorImp then
        // skips all work.
        String appId = null;
        // Uses the calling app's own package name, so the meta-data comes from that app's
        // manifest.
        String name = activity.getPackageName();
        try {
            PackageManager packageManager = activity.getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(name, PackageManager.GET_META_DATA);
            // metaData is null when the application declares no meta-data at all, which also
            // yields null.
            if (appInfo.metaData != null) {
                appId = appInfo.metaData.getString("NortaLor_AppID");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appId;
    }

    //从清单文件中获取appKey
    public static String  getAppKey(Activity activity){
        String appKey = null;
        String name = activity.getPackageName();
        try {
            PackageManager packageManager = activity.getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(name, PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                // Same lookup as getAppId, but for NortaLor_AppKey. It returns null when the entry
                // is absent.
                appKey = appInfo.metaData.getString("NortaLor_AppKey");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appKey;
    }

    /**
     * 获取应用程序版本名称信息
     *
     * @param context
     * @return 当前应用的版本名称
     */
    public static String getAppVersionName(Context context) {
        String versionName = null;
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            // versionName can itself be null when the manifest sets no version name.
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 获取应用程序版本号
     * @param context
     * @return 当前应用的版本号
     */
    public static String getAppVersionCode(Context context) {
        String versionCode = null;
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            // The int code is turned into text by concatenation, e.g. 12 becomes "12".
            versionCode = pi.versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    //获取包名
    public static String getBundleId(Context context){
        // Package name as reported by the context, which NortaLorImp sends as zl_bundle_id.
        return context.getPackageName();
    }

    //app安装时间
    public static String getAppInstallTime(Context context){
        // Starts as an empty string rather than null, so a failed lookup yields "".
        String install_time = "";
        PackageManager pm = context.getPackageManager();
        try {
            // firstInstallTime is in milliseconds since the epoch. It is formatted by the same
            // getTimeFormate call, with null as the second argument, that NortaLorImp uses for its
            // event timestamps.
            install_time = NortaLorUtils.getTimeFormate(pm.getPackageInfo(context.getPackageName(), 0).firstInstallTime,null);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return install_time;
    }
}
