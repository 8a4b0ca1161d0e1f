/*
 * Builds random strings from letters, optionally with digits, drawing each character from
 * SecureRandom.
 */
package com.cyridor.app.utils;

import java.security.SecureRandom;

/**
 * 随机串，用于上传文件名等。
 */
public class SignUtils {
    private static final String LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String DIGITS = "0123456789";
    private static final SecureRandom random = new SecureRandom();

    /**
     * @param withDigits true 时字母和数字混合，false 时只有字母
     * @param length     长度
     */
    public static String randomString(boolean withDigits, int length) {
        // With digits there are 62 characters to choose from, otherwise 52; a length of 0 gives an
        // empty string, and a negative length makes the StringBuilder throw
        // NegativeArraySizeException.
        String chars = withDigits ? LETTERS + DIGITS : LETTERS;
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }
}
