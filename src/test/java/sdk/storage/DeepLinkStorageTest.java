/*
 * Exercises deep-link SDK helpers against a Robolectric application. The areas covered are when
 * the SDK config needs refreshing, clip patterns read from the stored config, default flags and
 * server address, and the stored params, dynamic params, config and session in LinkPreferences. It
 * also covers the default mlink lookup, event reporting to the log, and Reflector reading fields.
 * LinkCore.appContext is static and is set in setUp because the preferences need it; one test
 * clears it to show that without a context, writes are dropped and reads come back empty.
 */
package sdk.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.deeplink.sdk.core.LinkCore;
import app.util.reflect.Reflector;
import braterix.router.DefaultParams;
import braterix.router.EventReporter;
import braterix.sdk.core.log.Logger;
import braterix.sdk.core.model.event.SdkEvent;
import cn.jiguang.jmlinksdk.core.reflect.ReflectException;
import cn.jiguang.jmlinksdk.models.response.SdkConfigResponse;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkStorageTest {
    /**
     * The shared singleton; every test reads and writes the same preferences through it.
     */
    final LinkPreferences prefs = LinkPreferences.getInstance();

    @Before
    public void setUp() {
        LinkCore.appContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void needsRefreshFollowsSavedTimeAndServerFlags() {
        SdkConfigResponse config = SdkConfigHelper.buildDefaultResponse();
        // A missing config always asks for a refresh.
        assertTrue(SdkConfigHelper.needsRefresh(null));
        // Even the default response needs a refresh while no fetch time has been saved.
        assertTrue("never saved", SdkConfigHelper.needsRefresh(config));
        // A fetch 60 seconds ago is not yet stale under the default response's interval.
        prefs.setLastSdkConfigTime(SysUtil.currentTimeSeconds() - 60);
        assertFalse(SdkConfigHelper.needsRefresh(config));
        // A nonzero startTag forces a refresh whatever the saved time.
        config.startTag = 1;
        assertTrue(SdkConfigHelper.needsRefresh(config));
        config.startTag = 0;
        // With refresh at 60 and the last fetch at least 60 seconds ago, now minus saved time
        // reaches the interval, so a refresh is due.
        config.refresh = 60;
        assertTrue("interval passed", SdkConfigHelper.needsRefresh(config));
        // A saved time an hour ahead also counts as stale, so a clock that moved back does not
        // hold off refreshing.
        prefs.setLastSdkConfigTime(SysUtil.currentTimeSeconds() + 3600);
        assertTrue("saved time in the future", SdkConfigHelper.needsRefresh(config));
    }

    @Test
    public void clipPatternsComeFromStoredConfig() {
        // With nothing stored, only the built-in pattern is returned; stored patterns come first
        // in their order, with the built-in one appended last.
        assertEquals(Collections.singletonList("\u20b49\u20b4"), SdkConfigHelper.getClipPatterns());
        prefs.setSdkConfig("{\"clipPatterns\":[\"#a#\",\"#b#\"]}");
        assertEquals(Arrays.asList("#a#", "#b#", "\u20b49\u20b4"), SdkConfigHelper.getClipPatterns());
        // Stored text that is not JSON falls back to the built-in pattern alone.
        prefs.setSdkConfig("{not json");
        assertEquals(Collections.singletonList("\u20b49\u20b4"), SdkConfigHelper.getClipPatterns());
    }

    @Test
    public void flagsAndAddressFallBackToDefaults() {
        SdkConfigResponse config = new SdkConfigResponse();
        // A missing config counts as enabled, while a fresh config with zero tags counts as
        // disabled until the tag is 1.
        assertTrue(SdkConfigHelper.isClipEnabled(null));
        assertTrue(SdkConfigHelper.isGcetEnabled(null));
        assertFalse(SdkConfigHelper.isClipEnabled(config));
        assertFalse(SdkConfigHelper.isGcetEnabled(config));
        config.clipTag = 1;
        config.gcet = 1;
        assertTrue(SdkConfigHelper.isClipEnabled(config));
        assertTrue(SdkConfigHelper.isGcetEnabled(config));
        // With no config the built-in defaultAddr is used; a config's own addr is returned exactly
        // as given.
        assertEquals(SdkConfigHelper.defaultAddr, SdkConfigHelper.getAddress(null));
        config.addr = "https://own.example/";
        assertEquals("https://own.example/", SdkConfigHelper.getAddress(config));
    }

    @Test
    public void preferencesKeepParamsConfigAndSession() {
        // A null part is stored as an empty field between commas, giving "s,,d,12".
        prefs.saveParams("s", null, "d", "12");
        assertEquals("s,,d,12", prefs.getParams());
        // Nothing saved yet gives an empty map, not null.
        assertTrue(prefs.getDynParams().isEmpty());
        Map<String, String> dyn = new HashMap<>();
        dyn.put("ch", "mail");
        dyn.put("uid", "7");
        prefs.saveDynParams(dyn);
        assertEquals(dyn, prefs.getDynParams());
        prefs.setSdkConfig("{\"refresh\":5}");
        assertEquals("{\"refresh\":5}", prefs.getSdkConfig());
        prefs.saveSessionId("sid-1");
        prefs.saveSessionTime();
        assertEquals("sid-1", prefs.getSessionId());
        // Session time is in milliseconds and must fall within the last minute.
        assertTrue(System.currentTimeMillis() - prefs.getSessionTime() < 60_000);
        prefs.removeKey(prefs.paramsKey);
        assertFalse(prefs.containsKey(prefs.paramsKey));
    }

    @Test
    public void preferencesWithoutContextReadEmpty() {
        // With no context, the write is dropped, so reads give "" and 0.
        LinkCore.appContext = null;
        prefs.setSdkConfig("{}");
        assertEquals("", prefs.getSdkConfig());
        assertEquals(0L, (long) prefs.getLastSdkConfigTime());
    }

    @Test
    public void defaultParamsGiveTheMlinkValue() {
        // The default params are a static map, so it is cleared first. An empty map gives "", a
        // map holding only other keys gives null, and only the "default_MLink_mw_" entry is
        // returned.
        DefaultParams.defaultParams.clear();
        assertEquals("", DefaultParams.getDefaultMlinkValue());
        DefaultParams.defaultParams.put("other", "x");
        assertNull(DefaultParams.getDefaultMlinkValue());
        DefaultParams.defaultParams.put("default_MLink_mw_", "home");
        assertEquals("home", DefaultParams.getDefaultMlinkValue());
        // getParams hands back the same map instance, not a copy.
        assertSame(DefaultParams.defaultParams, DefaultParams.getParams());
    }

    @Test
    public void reportedEventReachesTheLog() throws Exception {
        SdkEvent event = new SdkEvent();
        event.name = "app_open";
        event.time = 1234L;
        // Fills the local IP cache before reporting; the assertion below expects reporting to have
        // reset it to null.
        DeviceInfo.localIps();
        EventReporter.getInstance().report(event);
        // The report is expected to be written to the log under Logger.TAG, with the first entry
        // holding JSON whose "events" array carries the event.
        ShadowLog.LogItem item = ShadowLog.getLogsForTag(Logger.TAG).get(0);
        JSONObject sent = new JSONObject(item.msg).getJSONArray("events").getJSONObject(0);
        assertEquals("app_open", sent.getString("name"));
        assertEquals(1234L, sent.getLong("time"));
        assertNull(DeviceInfo.localIps);
    }

    static class Base {
        /**
         * Private and declared on the superclass, so reading it through a Child means searching up
         * the class hierarchy.
         */
        private final String secret = "hidden";
    }

    static class Child extends Base {
        public String label = "child";
    }

    @Test
    public void reflectorReadsPrivateSuperclassField() {
        assertEquals("hidden", Reflector.wrap(new Child()).getFieldValue("secret"));
        assertEquals("child", Reflector.wrap(new Child()).getFieldValue("label"));
        try {
            Reflector.wrap(new Child()).getFieldValue("missing");
            // An AssertionError is not a ReflectException, so if no exception is thrown, it
            // escapes the catch and fails the test.
            throw new AssertionError("expected ReflectException");
        } catch (ReflectException expected) {
        }
    }
}
