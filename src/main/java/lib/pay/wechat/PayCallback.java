/*
 * Receives one payment result as a React Native map.
 */
package lib.pay.wechat;

import com.facebook.react.bridge.WritableMap;

/**
 * 支付结果回调
 */
public interface PayCallback {
    void onPayResult(WritableMap result);
}
