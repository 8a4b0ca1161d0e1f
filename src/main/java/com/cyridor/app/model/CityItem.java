/*
 * Immutable pair of a city's Chinese name and its pinyin; the two key getters only change case,
 * and both return null when pinyin is null.
 */
package com.cyridor.app.model;

/**
 * 城市：中文名和拼音。按拼音排序、按拼音首字母分组。
 */
public class CityItem {
    private final String name;
    private final String pinyin;

    public CityItem(String name, String pinyin) {
        this.name = name;
        this.pinyin = pinyin;
    }

    public String getName() {
        return name;
    }

    /** 中文名，同 getName。 */
    public String getChineseName() {
        return name;
    }

    public String getPinyin() {
        return pinyin;
    }

    /** 排序用的键：小写拼音。 */
    public String getSortKey() {
        // toLowerCase uses the default locale; "Beijing" gives "beijing".
        return pinyin == null ? null : pinyin.toLowerCase();
    }

    /** 索引用的键：大写拼音，首字母即分组。 */
    public String getItemForIndex() {
        return pinyin == null ? null : pinyin.toUpperCase();
    }
}
