/*
 * Shows or hides the soft keyboard for a view through the system InputMethodManager.
 */
package com.cyridor.app.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyBoardUtil {
    public static void showKeyboard(final View view, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // showSoftInput is followed by a forced toggle, so the keyboard is requested twice.
        imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public static void hideKeyboard(View view, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding is attempted only while the input method is active. Any exception, such as a null
        // view, is swallowed.
        if (imm.isActive()) {
            try {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0); //隐藏键盘
            } catch (Exception e) {
            }
        }
    }
}
