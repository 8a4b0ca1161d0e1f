package com.alipay.sdk.app;

/** Test helper: chooses what the stand-in Alipay answers ("9000" paid, "8000" pending, "6001" cancelled, "6002" network). */
public final class AlipayTestSwitch {
    private AlipayTestSwitch() {
    }

    public static void answer(String resultStatus) {
        PayTask.answer = resultStatus;
    }

    /** Back to the default: cancelled, nothing paid. */
    public static void reset() {
        PayTask.answer = "6001";
    }
}
