/* Stand-in for the phone's WeChat app and its SDK (the host side of a payment), written from the calls in XWXPayEntryActivity. */
package com.tencent.mm.opensdk.constants;

public class ConstantsAPI {
    public static final int COMMAND_PAY_BY_WX = 5;
}
