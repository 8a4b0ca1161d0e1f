/*
 * MD5-hashes a string into lowercase hexadecimal.
 */
package com.cyridor.app.utils;

import java.security.MessageDigest;

public class Pwdmd5Utils {
    /**
     * Returns 32 lowercase hex characters, or "" when MD5 is unavailable. A null argument throws
     * NullPointerException.
     */
    public static String md5(String string) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        // 每个字符只取低8位作为字节
        char[] b=string.toCharArray();
        byte[] s=new byte[b.length];
        for(int i=0;i<b.length;i++){
            s[i]=(byte)b[i];
        }
        byte[] hash = digest.digest(s);

        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < hash.length; i++) {
            // Keeps two digits per byte, for example 0x0A → "0a" and 0xFF → "ff".
            if ((hash[i] & 0xFF) < 0x10)
                hex.append("0");
            hex.append(Integer.toHexString(hash[i] & 0xFF));
        }

        return hex.toString();
    }
}
