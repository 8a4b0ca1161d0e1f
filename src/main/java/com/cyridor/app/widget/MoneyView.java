/*
 * A TextView whose setMoneyText shows the given string exactly as passed, with no parsing,
 * rounding or currency formatting of the amount.
 */
package com.cyridor.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 显示金额的文本，金额按调用方给出的字符串原样显示。
 */
public class MoneyView extends TextView {

    public MoneyView(Context context) {
        super(context);
    }

    public MoneyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMoneyText(String money) {
        setText(money);
    }
}
