/*
 * Replaces each bracketed emotion name in a string with an image span of the matching drawable,
 * drawn about 1.3 times the TextView's text size. The names are found with a regex, looked up
 * through EmotionUtils, and a name with no image keeps its text.
 */
package com.cyridor.app.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 把文字中的表情名字（如 "[微笑]"）换成与文字同高的表情图片。
 */
public class SpanStringUtils {
    /**
     * Matches one to four characters that are not brackets, inside square brackets. An inner
     * bracket breaks the match, so a nested form like "[[ab]" only matches "[ab]".
     */
    static final Pattern EMOTION_PATTERN = Pattern.compile("\\[[^\\[\\]]{1,4}\\]");

    /** emotionType 为 EmotionUtils 的表情类型；认不出的名字保持原文。 */
    public static SpannableString buildSpannable(int emotionType, Context context, TextView textView, String source) {
        SpannableString spannable = new SpannableString(source == null ? "" : source);
        Matcher matcher = EMOTION_PATTERN.matcher(spannable);
        // The text size is cast to int before scaling, so a size of 40.0 gives 40*13/10 = 52
        // pixels per side.
        int size = (int) textView.getTextSize() * 13 / 10;
        // Spans do not change the characters, so the matcher keeps finding names in the same text
        // while spans are added.
        while (matcher.find()) {
            int imgRes = EmotionUtils.getImgByName(emotionType, matcher.group());
            // Zero means the name has no image.
            if (imgRes != 0) {
                setImageSpan(context, spannable, imgRes, size, matcher.start(), matcher.end());
            }
        }
        return spannable;
    }

    static void setImageSpan(Context context, Spannable spannable, int imgRes, int size, int start, int end) {
        // A drawable that cannot be loaded leaves that name as text.
        Drawable drawable = ContextCompat.getDrawable(context, imgRes);
        if (drawable == null) {
            return;
        }
        // The bounds must be set, because ImageSpan draws the drawable at its bounds.
        drawable.setBounds(0, 0, size, size);
        spannable.setSpan(new ImageSpan(drawable), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
