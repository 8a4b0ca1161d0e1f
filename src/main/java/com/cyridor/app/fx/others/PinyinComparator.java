/*
 * Orders FriendBean entries by pinyin. Entries whose upper-cased first pinyin character is A to Z
 * come before all others, and within each group the full pinyin strings are compared with
 * String.compareTo.
 */
package com.cyridor.app.fx.others;

import java.util.Comparator;

public class PinyinComparator implements Comparator<FriendBean> {
    @Override
    public int compare(FriendBean o1, FriendBean o2) {
        return sort(o1, o2);
    }

    private int sort(FriendBean o1, FriendBean o2) {

        // Upper-casing first makes 'w' and 'W' both count as letters, while '#' or a digit does
        // not.
        char o1_char = o1.getFirstPinYin().toUpperCase().charAt(0);
        char o2_char = o2.getFirstPinYin().toUpperCase().charAt(0);

        boolean o1_letter = o1_char >= 'A' && o1_char <= 'Z';
        boolean o2_letter = o2_char >= 'A' && o2_char <= 'Z';

        if(!o1_letter && !o2_letter)
            return o1.getPinYin().compareTo(o2.getPinYin());
        else if(!o1_letter)
            return 1; // entries not starting with a letter go after letters
        else if(!o2_letter)
            return -1;
        else
            return o1.getPinYin().compareTo(o2.getPinYin());
    }
}
