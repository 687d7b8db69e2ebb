/*
 * Robolectric tests drive NortaLorImp, HyAppApis, HyDeviceApis, NortaLorUtils and NortaLorWebApi,
 * and check what the SDK posts to a local HTTP collector. The collector stores each accepted
 * request in its received queue. Because posts run on background threads, tests wait on that queue
 * with timeouts. Before each test the NortaLorImp singleton is reset and the queue is emptied.
 * Missing-configuration cases are made by editing the manifest meta-data Bundle through the shadow
 * package manager.
 */
package com.nortalor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.nortalor.tools.*;

import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import stubs.NortaLorCollector;

/** The SDK as an app calls it, posting to the collector stand-in at the test app's NortaLor_ServerUrl. */
@RunWith(RobolectricTestRunner.class)
public class NortaLorImpTest {

    /**
     * Static so that a single server on a fixed port serves the whole class; creating one per test
     * would bind the port again.
     */
    private static NortaLorCollector collector;
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private NortaLorImp imp;

    @BeforeClass
    public static void startCollector() throws Exception {
        // This must be the port named by the test manifest's NortaLor_ServerUrl, since the SDK
        // reads its target from there.
        collector = new NortaLorCollector(18321);
    }

    @AfterClass
    public static void stopCollector() {
        collector.stop();
    }

    @Before
    public void setUp() {
        collector.received.clear();
        // Nulling the static field makes instance() build a new object instead of returning one
        // that carries ids and super properties from earlier tests.
        NortaLorImp.imp = null;
        imp = NortaLorImp.instance();
        imp.initImp(activity, "debug");
    }

    private Bundle metaData() {
        // This is the live meta-data Bundle, so a remove or put here changes what the SDK finds on
        // its next manifest lookup.
        return shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
    }

    /** The values of these keys; each must be there. */
    private static String values(JSONObject json, String... keys) throws Exception {
        StringBuilder values = new StringBuilder();
        for (String key : keys) {
            // json.get throws for an absent key, so the helper also checks that each key is
            // present. Values are joined with spaces, for example "acc-1 role-1".
            values.append(json.get(key)).append(' ');
        }
        return values.toString().trim();
    }

    /** The next payload's data, after checking its headers, type and the fields of every payload. */
    private JSONObject nextData(String type, String eventName) throws Exception {
        // Waits up to 10 s for the background post; null means nothing arrived in that time.
        String[] request = collector.received.poll(10, TimeUnit.SECONDS);
        assertNotNull("nothing was posted", request);
        // request[0] and request[1] are the appId and appKey headers the collector received.
        assertEquals("demo-app demo-key", request[0] + " " + request[1]);
        JSONObject payload = new JSONObject(request[2]);
        assertEquals(type + " " + eventName, values(payload, "type", "eventName"));
        JSONObject data = payload.getJSONObject("data");
        // The distinct id is made once and then kept.
        assertEquals(HyDeviceApis.getDistinctId(activity), data.getString("zl_distinct_id"));
        assertEquals(data.getString("zl_update_time"), data.getString("zl_client_time"));
        return data;
    }

    @Test
    public void withoutAppIdNothingIsPostedOrKept() throws Exception {
        metaData().remove("NortaLor_AppID");
        imp.setAccountIdImp("acc-1");
        imp.setRoleIdImp("role-1");
        imp.setSuperPropertyApi(new JSONObject().put("channel", "a"));
        imp.eventImp("login", new JSONObject());
        imp.setUserPropertyImp(new JSONObject());
        // A one-second wait with nothing received shows that no call posted while the app id was
        // missing.
        assertNull(collector.received.poll(1, TimeUnit.SECONDS));

        metaData().putString("NortaLor_AppID", "demo-app");
        imp.eventImp("login", new JSONObject());
        JSONObject data = nextData("reportEvent", "login");
        // Ids and super properties set while the app id was missing must not be kept and sent once
        // the app id is back.
        assertFalse(data.has("account_id") || data.has("role_id") || data.has("channel"));
    }

    @Test
    public void eventCarriesPresetFieldsIdsAndEventPropertiesLast() throws Exception {
        imp.setAccountIdImp("acc-1");
        imp.setRoleIdImp("role-1");
        imp.eventImp("login", new JSONObject().put("level", 3).put("zl_os", "custom"));
        JSONObject data = nextData("reportEvent", "login");
        // The result is ignored; the call only makes the test fail if any preset field is absent.
        values(data, "zl_os_version", "zl_manufacturer", "zl_screen_height", "zl_screen_width", "zl_device_model",
                "zl_device_type", "zl_carrier", "zl_zone_offset", "zl_install_time", "zl_simulator",
                "zl_system_language");
        // Event properties are applied after the presets, so the event's "zl_os" value "custom"
        // replaces the preset one.
        assertEquals("1.2.3 com.nortalor.demo Android acc-1 role-1 3 custom", values(data, "zl_app_version",
                "zl_bundle_id", "zl_lib", "account_id", "role_id", "level", "zl_os"));
    }

    @Test
    public void userPropertyPostsPresetAndUserFields() throws Exception {
        imp.setAccountIdImp("acc-1");
        imp.setUserPropertyImp(new JSONObject().put("vip", true).put("zl_os", "custom"));
        JSONObject data = nextData("reportUser", "用户属性");
        assertEquals("userSet", data.getString("#action_type"));
        assertEquals("com.nortalor.demo acc-1 true custom",
                values(data.getJSONObject("properties"), "zl_bundle_id", "account_id", "vip", "zl_os"));
    }

    @Test
    public void superPropertiesMergeAndReachLaterEvents() throws Exception {
        imp.setSuperPropertyApi(new JSONObject().put("channel", "a").put("zl_lib", "Custom").put("account_id", "x"));
        imp.setSuperPropertyApi(new JSONObject().put("channel", "b").put("plan", "pro"));
        imp.eventImp("pay", new JSONObject());
        JSONObject data = nextData("reportEvent", "pay");
        // The second call merges rather than replaces: "b" overrides "a", "plan" is added, and the
        // "zl_lib" override from the first call survives.
        assertEquals("b pro Custom", values(data, "channel", "plan", "zl_lib"));
        assertFalse(data.has("account_id"));
    }

    @Test
    public void webApiAnswersOnItsOwnThreadAndNullOnFailure() throws Exception {
        LinkedBlockingQueue<String> results = new LinkedBlockingQueue<>();
        Thread caller = Thread.currentThread();
        NortaLorWebApi.instance().doPostAction(activity, new JSONObject(),
                res -> results.add(res + (Thread.currentThread() == caller ? " on caller" : "")));
        // The count is matched loosely because the collector keeps counting per app id across
        // every test in the class.
        assertTrue(results.poll(10, TimeUnit.SECONDS).matches("\\{\"code\":0,\"appId\":\"demo-app\",\"count\":\\d+}"));

        // Removing the key makes the post fail, so the callback gets null, which "" + res turns
        // into "null".
        metaData().remove("NortaLor_AppKey");
        NortaLorWebApi.instance().doPostAction(activity, new JSONObject(), res -> results.add("" + res));
        assertEquals("null", results.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void appValuesComeFromTheManifest() {
        assertEquals("demo-app demo-key 1.2.3 12 com.nortalor.demo", String.join(" ", HyAppApis.getAppId(activity),
                HyAppApis.getAppKey(activity), HyAppApis.getAppVersionName(activity),
                HyAppApis.getAppVersionCode(activity), HyAppApis.getBundleId(activity)));
        // Robolectric's firstInstallTime is 0.
        assertEquals(NortaLorUtils.getTimeFormate(0, null), HyAppApis.getAppInstallTime(activity));
    }

    @Test
    public void timeAndOffsetFollowTheDefaultZone() {
        TimeZone zone = TimeZone.getDefault();
        // Asia/Kolkata is UTC+5:30 with no daylight saving, so 1500 ms becomes 05:30:01.500 and
        // the offset is 5.5.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            assertEquals("1970-01-01 05:30:01.500 1970/01/01 05 5.5", String.join(" ",
                    NortaLorUtils.getTimeFormate(1500, null), NortaLorUtils.getTimeFormate(1500, "yyyy/MM/dd HH"),
                    "" + HyDeviceApis.getZoneOffset()));
        } finally {
            // Restores the shared default zone so that later tests see the original one.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void deviceValuesFollowTheDevice() {
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // With no active network the type is "NULL". With the default qualifiers the screen size
        // is below large, giving "Phone", and the default build has none of the emulator markers.
        assertEquals("NULL Phone false", String.join(" ", HyDeviceApis.getNetworkType(activity),
                HyDeviceApis.getDeviceType(activity), "" + HyDeviceApis.getIsEmulator(activity)));
        // The new qualifiers reach only activities built afterwards, hence the fresh activity
        // below. The hardware change is seen through Build, so the existing activity is enough for
        // the emulator check.
        RuntimeEnvironment.setQualifiers("large");
        ShadowBuild.setHardware("ranchu");
        assertEquals("Tablet", HyDeviceApis.getDeviceType(Robolectric.buildActivity(Activity.class).setup().get()));
        assertTrue(HyDeviceApis.getIsEmulator(activity));
    }
}
