/* Stand-in for the phone's WeChat app and its SDK (the host side of a payment), written from the calls in XWXPayEntryActivity. */
package com.tencent.mm.opensdk.modelbase;

public class BaseReq {
}
