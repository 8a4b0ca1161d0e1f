/*
 * Scans text with SpanStringUtils.EMOTION_PATTERN and puts an image span over each match that
 * names a known emoticon, looking first in the classic set and then in the LXH set; unknown names
 * stay as plain text.
 */
package com.cyridor.app.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.widget.TextView;

import java.util.regex.Matcher;

/**
 * 把普通文字中的表情名字换成表情图片，各类表情都认。
 */
public class SmileUtils {

    public static Spannable convertNormalStringToSpannableString(Context context, String text, TextView textView) {
        SpannableString spannable = new SpannableString(text == null ? "" : text);
        Matcher matcher = SpanStringUtils.EMOTION_PATTERN.matcher(spannable);
        // Icons are 1.3 times the text size, truncated first: a 42.5 px text size gives 42 * 13 /
        // 10 = 54 px, and textView must not be null.
        int size = (int) textView.getTextSize() * 13 / 10;
        while (matcher.find()) {
            int imgRes = EmotionUtils.getImgByName(EmotionUtils.EMOTION_CLASSIC_TYPE, matcher.group());
            if (imgRes == 0) {
                imgRes = EmotionUtils.getImgByName(EmotionUtils.EMOTION_LXH_TYPE, matcher.group());
            }
            if (imgRes != 0) {
                SpanStringUtils.setImageSpan(context, spannable, imgRes, size, matcher.start(), matcher.end());
            }
        }
        return spannable;
    }
}
