package com.tencent.mm.sdk.openapi;

/** Test helper: lets a test install the stand-in WeChat app and choose what it answers to a payment. */
public final class WeChatTestSwitch {
    private WeChatTestSwitch() {
    }

    /** paid: the WeChat app is there and pays (errCode 0); else it is there and the user cancels (-2). */
    public static void install(boolean paid) {
        WXAPIFactory.installed = true;
        WXAPIFactory.payErrCode = paid ? 0 : -2;
    }

    /** Back to the default: no WeChat app, nothing paid. */
    public static void reset() {
        WXAPIFactory.installed = false;
        WXAPIFactory.payErrCode = -2;
    }
}
