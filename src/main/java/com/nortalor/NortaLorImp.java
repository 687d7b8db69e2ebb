/*
 * Collects an account id, a role id and "super" properties on one shared instance, then turns each
 * event or user-property call into a JSON payload and hands it to NortaLorWebApi.doPostAction with
 * a callback that ignores the reply. Both payload builders start from getPreSetProperties, which
 * gathers device and app fields from HyDeviceApis and HyAppApis and lays the super properties over
 * them. initImp must run first, since every other public method passes the stored activity to
 * HyAppApis.getAppId.
 */
package com.nortalor;

import android.app.Activity;
import android.util.Log;

import com.nortalor.interfaces.NortaLorWebResult;
import com.nortalor.tools.HyAppApis;
import com.nortalor.tools.NortaLorUtils;
import com.nortalor.tools.NortaLorWebApi;
import com.nortalor.tools.HyDeviceApis;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds analytics payloads and posts them through NortaLorWebApi. Every public method returns
 * without effect until the manifest supplies NortaLor_AppID meta-data.
 */
public class NortaLorImp {

    private Activity activity;
    public String debugMode;

    private String accountId;
    private String roleId;
    private JSONObject superProperty;

    /**
     * Created on the first instance() call, and every later call returns the same object. Ids and
     * super properties set through it therefore apply to all later payloads.
     */
    public static NortaLorImp imp = null;
    public static NortaLorImp instance(){
        if(imp == null){
            imp = new NortaLorImp();
        }
        return imp;
    }

    /**
     * Must be called before the other public methods, which dereference the activity stored here
     * through HyAppApis.getAppId.
     */
    public void initImp(Activity activity, String debugMode){
        this.activity = activity;
        this.debugMode = debugMode;
        if(HyAppApis.getAppId(activity) == null){
            return;
        }
    }

    //设置账号id
    public void setAccountIdImp(String accountId){
        if(HyAppApis.getAppId(activity) == null){
            return;
        }
        // Kept only in memory and copied into each later payload. While it is null, org.json's put
        // drops the account_id key instead of sending a null value.
        this.accountId = accountId;
    }

    //设置角色id
    public void setRoleIdImp(String roleId){
        if(HyAppApis.getAppId(activity) == null){
            return;
        }
        // Like accountId, it is copied into each later payload, and a null value leaves role_id
        // out.
        this.roleId = roleId;
    }

    //事件上传
    public void eventImp(String event_name, JSONObject event_property){
        if(HyAppApis.getAppId(activity) == null){
            return;
        }
        JSONObject eventProperties = null;
        try {
            // event_property must be non-null, since getEventProperties iterates its keys.
            eventProperties = getEventProperties(event_name,event_property);
            // The callback discards the server reply, so a failed post is not reported to the
            // caller.
            NortaLorWebApi.instance().doPostAction(activity,eventProperties, new NortaLorWebResult() {
                @Override
                public void result(String res) {}
            });
        } catch (JSONException e) {
            // A JSONException while building the payload reaches the caller as an unchecked
            // RuntimeException, and nothing is posted.
            throw new RuntimeException(e);
        }
    }

    //用户属性
    public void setUserPropertyImp(JSONObject user_property){
        if(HyAppApis.getAppId(activity) == null){
            return;
        }
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject();
            jsonObj.put("type","reportUser");
            jsonObj.put("eventName","用户属性");

            JSONObject data = new JSONObject();
            data.put("#action_type","userSet");
            data.put("zl_distinct_id", HyDeviceApis.getDistinctId(activity));
            // Both timestamps below come from this single reading, so zl_update_time and
            // zl_client_time are always equal.
            long time = System.currentTimeMillis();
            data.put("zl_update_time",NortaLorUtils.getTimeFormate(time,null));
            data.put("zl_client_time",NortaLorUtils.getTimeFormate(time,null));
            JSONObject preSetProperties = getPreSetProperties();
            // account_id and role_id are written after getPreSetProperties merged the super
            // properties, so they replace any super property of the same name. A null id removes
            // the key.
            preSetProperties.put("account_id",this.accountId);
            preSetProperties.put("role_id",this.roleId);

            JSONObject properties = new JSONObject();
            Iterator<String> preSetKeys = preSetProperties.keys();
            // user_property must be non-null, or keys() fails before anything is posted.
            Iterator<String> userKeys = user_property.keys();

            while (preSetKeys.hasNext()){
                String key = preSetKeys.next();
                properties.put(key,preSetProperties.get(key));
            }

            // User keys are copied last and overwrite preset keys, e.g. a preset zl_os and a user
            // zl_os leave the user's value. Unlike event payloads, these fields are nested under
            // data.properties rather than placed directly in data.
            while (userKeys.hasNext()){
                String key = userKeys.next();
                properties.put(key,user_property.get(key));
            }

            data.put("properties",properties);
            jsonObj.put("data",data);
            Log.d("NortaLor","UserProperties = " + jsonObj.toString());
            NortaLorWebApi.instance().doPostAction(activity, jsonObj, new NortaLorWebResult() {
                @Override
                public void result(String res) {}
            });
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    //超级属性
    public void setSuperPropertyApi(JSONObject superProperty){
        if(HyAppApis.getAppId(activity) == null){
            return;
        }
        // Later calls merge key by key, with a new value replacing an old one of the same key.
        // Keys are never removed here.
        if(this.superProperty != null){
            Iterator<String> keys = superProperty.keys();
            while (keys.hasNext()){
                String key = keys.next();
                try {
                    this.superProperty.put(key,superProperty.get(key));
                } catch (JSONException e) {
                    // A key that fails to merge is logged and skipped, and the remaining keys are
                    // still merged.
                    e.printStackTrace();
                }
            }
        }else {
            // The first map is kept by reference, not copied, so later merges also change the
            // caller's object. Edits the caller makes to it also reach later payloads.
            this.superProperty = superProperty;
        }
    }

    //通过传入的参数组装成后端要的json结构
    private JSONObject getEventProperties(String event_name,JSONObject event_property) throws JSONException {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("type","reportEvent");
        jsonObj.put("eventName",event_name);

        // Event fields sit directly in data, starting with presets and super properties. The lines
        // below overwrite keys of the same name, and event_property overwrites everything, e.g. an
        // event property role_id replaces the stored role id.
        JSONObject data = getPreSetProperties();
        data.put("zl_distinct_id", HyDeviceApis.getDistinctId(activity));
        long time = System.currentTimeMillis();
        data.put("zl_update_time",NortaLorUtils.getTimeFormate(time,null));
        data.put("zl_client_time",NortaLorUtils.getTimeFormate(time,null));
        data.put("role_id",this.roleId);
        data.put("account_id",this.accountId);

        Iterator<String> keys = event_property.keys();
        while (keys.hasNext()){
            String key = keys.next();
            data.put(key,event_property.get(key));
        }
        jsonObj.put("data",data);
        Log.d("NortaLor","EventProperties = " + jsonObj.toString());
        return jsonObj;
    }

    //组装所有的预设属性并返回
    private JSONObject getPreSetProperties() throws JSONException {
        // A new object is built on each call, so callers may add keys to it without touching
        // shared state.
        JSONObject preSetProperties = new JSONObject();
        preSetProperties.put("zl_os_version", HyDeviceApis.getSystemVersion());
        preSetProperties.put("zl_manufacturer", HyDeviceApis.getDeviceBrand());
        preSetProperties.put("zl_os", HyDeviceApis.getOsType());
        preSetProperties.put("zl_device_id", HyDeviceApis.getAndroidID(activity));
        preSetProperties.put("zl_screen_height", HyDeviceApis.getScreenHeight(activity));
        preSetProperties.put("zl_screen_width", HyDeviceApis.getScreenWidth(activity));
        preSetProperties.put("zl_device_model", HyDeviceApis.getDeviceModel());
        preSetProperties.put("zl_device_type", HyDeviceApis.getDeviceType(activity));
        preSetProperties.put("zl_app_version", HyAppApis.getAppVersionName(activity));
        preSetProperties.put("zl_bundle_id", HyAppApis.getBundleId(activity));
        // zl_lib and zl_lib_version are fixed strings, not read from the device.
        preSetProperties.put("zl_lib", "Android");
        preSetProperties.put("zl_lib_version", "1.0.0");
        preSetProperties.put("zl_network_type", HyDeviceApis.getNetworkType(activity));
        preSetProperties.put("zl_carrier", HyDeviceApis.getCarrier(activity));
        preSetProperties.put("zl_zone_offset", HyDeviceApis.getZoneOffset());
        preSetProperties.put("zl_install_time", HyAppApis.getAppInstallTime(activity));
        preSetProperties.put("zl_simulator", HyDeviceApis.getIsEmulator(activity));
        preSetProperties.put("zl_system_language", HyDeviceApis.getSystemLanguageType(activity));
        // Super properties are merged last, so one named like a preset field, e.g. zl_os, replaces
        // the device value.
        if(this.superProperty != null) {
            Iterator<String> keys = this.superProperty.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                preSetProperties.put(key, superProperty.get(key));
            }
        }
        return preSetProperties;
    }
}
