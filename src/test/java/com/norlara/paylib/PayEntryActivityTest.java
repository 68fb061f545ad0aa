/*
 * Checks under Robolectric that a WeChat pay entry activity subclass hands a pay response to the
 * pending callback, whether it arrives in the launching intent or a later one. The response
 * reaches the callback as a map of strings, after which the callback is cleared and the activity
 * finishes. Any other response type leaves the callback and the activity alone. setUp reseeds the
 * static app id and pending callback before each test, because a delivered result clears that
 * callback.
 */
package com.norlara.paylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.facebook.react.bridge.WritableMap;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.util.ArrayList;
import java.util.List;

import lib.pay.wechat.PayCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PayEntryActivityTest {
    /** The host app's own entry activity. */
    public static class HostPayActivity extends XWXPayEntryActivity {
    }

    /**
     * Every map delivered to the callback in this test, in arrival order.
     */
    final List<WritableMap> results = new ArrayList<>();
    /**
     * Each delivered result is appended to results; the test that expects the callback to stay
     * pending compares this exact instance by identity.
     */
    final PayCallback callback = results::add;

    @Before
    public void setUp() {
        PayModule.WX_APPID = "wx-app-1";
        XWXPayEntryActivity.pendingCallback = callback;
    }

    /**
     * Builds an intent with the type, code and message extras a WeChat response carries.
     */
    static Intent payResponse(int type, int errCode, String errStr) {
        return new Intent().putExtra(IWXAPI.EXTRA_RESP_TYPE, type)
                .putExtra(IWXAPI.EXTRA_RESP_ERR_CODE, errCode)
                .putExtra(IWXAPI.EXTRA_RESP_ERR_STR, errStr);
    }

    @Test
    public void payResultReachesCallbackAndFinishes() {
        // setup() drives create, start and resume, so the launch intent is handled during
        // creation.
        HostPayActivity activity = Robolectric.buildActivity(HostPayActivity.class,
                payResponse(ConstantsAPI.COMMAND_PAY_BY_WX, -2, "user cancelled")).setup().get();
        assertEquals(1, results.size());
        assertEquals("user cancelled", results.get(0).getString("errStr"));
        // Numbers come back as strings, so the code -2 is read as "-2".
        assertEquals("-2", results.get(0).getString("errCode"));
        assertEquals(String.valueOf(ConstantsAPI.COMMAND_PAY_BY_WX), results.get(0).getString("type"));
        assertNull(XWXPayEntryActivity.pendingCallback);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherResponseLeavesActivityOpen() {
        HostPayActivity activity = Robolectric.buildActivity(HostPayActivity.class,
                payResponse(ConstantsAPI.COMMAND_PAY_BY_WX + 1, 0, "")).setup().get();
        assertTrue(results.isEmpty());
        assertSame(callback, XWXPayEntryActivity.pendingCallback);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void laterIntentIsHandled() {
        // Launching with an empty intent delivers nothing; the pay response arrives only through
        // newIntent.
        ActivityController<HostPayActivity> controller = Robolectric.buildActivity(HostPayActivity.class, new Intent()).setup();
        assertTrue(results.isEmpty());
        controller.newIntent(payResponse(ConstantsAPI.COMMAND_PAY_BY_WX, 0, "ok"));
        assertEquals("0", results.get(0).getString("errCode"));
        assertTrue(controller.get().isFinishing());
    }
}
