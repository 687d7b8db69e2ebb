/*
 * Sends a JSON object as an HTTP POST to the URL held in the app's NortaLor_ServerUrl meta-data,
 * with appId and appKey headers, and hands the response body to a callback. A lazily created
 * singleton is the entry point. Each post runs on a new thread, and the callback is called once on
 * that thread, with the body or with null if any step threw.
 */
package com.nortalor.tools;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import com.nortalor.interfaces.NortaLorWebResult;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * description ：把数据 POST 到清单文件里 NortaLor_ServerUrl 的地址
 */
public class NortaLorWebApi {

    private static NortaLorWebApi webApi = null;

    /**
     * Synchronized so that two first calls racing on different threads still create a single
     * instance.
     */
    public static synchronized NortaLorWebApi instance(){
        if(webApi == null){
            webApi = new NortaLorWebApi();
        }
        return webApi;
    }

    //在自己的线程里上传，服务器返回的内容交给 webResult，失败时为 null
    public void doPostAction(Activity activity, JSONObject json, NortaLorWebResult webResult){
        // The id and key are read on the caller's thread before the worker starts; only the URL
        // lookup and the network work run in the background.
        String appId = HyAppApis.getAppId(activity);
        String appKey = HyAppApis.getAppKey(activity);
        new Thread(() -> {
            String res = null;
            try {
                String serverUrl = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                        PackageManager.GET_META_DATA).metaData.getString("NortaLor_ServerUrl");
                HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
                // Enabling output switches HttpURLConnection from its default GET to POST.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.setRequestProperty("appId", appId);
                connection.setRequestProperty("appKey", appKey);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                // For an error status such as 401, getInputStream throws, so the catch runs and
                // res stays null.
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        body.write(buffer, 0, n);
                    }
                    // The body is decoded as UTF-8 whatever charset the server declares.
                    res = body.toString("UTF-8");
                }
            } catch (Exception e) {
                Log.e("NortaLor", "post failed", e);
            }
            // Reached after both success and failure, so the callback always runs.
            webResult.result(res);
        }).start();
    }
}
