/*
 * Receives the WeChat SDK's callbacks for this app and hands a payment result back to JavaScript.
 * Each intent that starts or reaches the activity goes to the SDK's handleIntent, which calls
 * onReq or onResp. A pay response becomes a map of strings for the stored static callback. The
 * callback is then cleared and the activity closes.
 */
package com.norlara.paylib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import lib.pay.wechat.PayCallback;

public abstract class XWXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    public IWXAPI wxApi;
    /**
     * Static, so a callback stored before this activity instance exists is still there when the
     * response arrives; onResp uses it at most once.
     */
    public static PayCallback pendingCallback;

 
    @Override

    public void onCreate(@Nullable Bundle savedInstanceState) {
             super.onCreate(savedInstanceState);
       wxApi = WXAPIFactory.createWXAPI(this,PayModule.WX_APPID);
         wxApi.handleIntent(getIntent(), this);
    }

    @Override

    public void onNewIntent(Intent intent) {
       super.onNewIntent(intent);
       // Replaces the stored intent so later getIntent calls see this intent, not the one that
       // created the activity.
       setIntent(intent);
       wxApi.handleIntent(intent, this);
    }


    @Override

    public void onReq(BaseReq baseReq) {

    }

    @Override

    public void onResp(BaseResp baseResp) {
        // Only pay responses are handled; any other response type leaves the callback in place and
        // the activity open.
        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX){
            if(pendingCallback != null){
                WritableMap map  = Arguments.createMap();
                map.putString("errStr",baseResp.errStr);
                map.putString("errCode",baseResp.errCode+"");
                map.putString("type",baseResp.getType()+"");
                pendingCallback.onPayResult(map);
            }
            // Cleared even when it was already null, so a later pay response cannot reach a
            // callback meant for an earlier payment.
            pendingCallback = null;
            finish();
        }
    }
}
