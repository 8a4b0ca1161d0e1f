/*
 * Builds one ICU transliterator on the first call and reuses it; null input gives an empty string.
 * android.icu needs API 24.
 */
package com.cyridor.app.utils.pinyin;

import android.icu.text.Transliterator;

/**
 * 汉字转拼音（小写、无声调、无空格），用于联系人按首字母分组
 */
public class PinyinUtils {
	private static Transliterator transliterator;

	public static String getPingYin(String text) {
		if (text == null) {
			return "";
		}
		if (transliterator == null) {
			// Converts Han to Latin, strips accents to ASCII, then lowercases; the spaces between
			// syllables are removed afterwards.
			transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII; Lower");
		}
		return transliterator.transliterate(text).replace(" ", "");
	}
}
