/* Stand-in for the phone's WeChat app and its SDK (the host side of a payment), written from the calls in XWXPayEntryActivity. */
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

public interface IWXAPI {
    /** Extras under which the WeChat app puts its response into the intent. */
    String EXTRA_RESP_TYPE = "stub_wx_resp_type";
    String EXTRA_RESP_ERR_CODE = "stub_wx_resp_err_code";
    String EXTRA_RESP_ERR_STR = "stub_wx_resp_err_str";

    /** Hands the response in the intent to the handler; an intent without one calls nothing. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
