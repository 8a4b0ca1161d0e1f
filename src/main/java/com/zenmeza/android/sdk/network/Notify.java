/*
 * Static hooks that ActionListener calls with a result message and Toast duration after each
 * publish, subscribe or unsubscribe.
 */
package com.zenmeza.android.sdk.network;

import android.content.Context;
import android.content.Intent;

/**
 * Toast and notification hooks; both currently do nothing.
 */
public class Notify {
	private static int MessageID = 0;
	private static final boolean isAllowNotify = false;

	static void toast(Context context, CharSequence text, int duration) {
	}

	static void notifcation(Context context, String message, Intent intent, int id) {
	}

}
