/* Stand-in for the phone's WeChat app and its SDK (the host side of a payment), written from the calls in XWXPayEntryActivity. */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public class WXAPIFactory {
    /**
     * Ignores context and appId; the SDK's factory binds the returned API to appId.
     */
    public static IWXAPI createWXAPI(Context context, String appId) {
        return (intent, handler) -> {
            if (intent == null || !intent.hasExtra(IWXAPI.EXTRA_RESP_TYPE)) {
                return false;
            }
            BaseResp resp = new BaseResp();
            resp.type = intent.getIntExtra(IWXAPI.EXTRA_RESP_TYPE, 0);
            resp.errCode = intent.getIntExtra(IWXAPI.EXTRA_RESP_ERR_CODE, 0);
            resp.errStr = intent.getStringExtra(IWXAPI.EXTRA_RESP_ERR_STR);
            handler.onResp(resp);
            return true;
        };
    }
}
