/*
 * Static tables for chat input. Two insertion-ordered maps link bracketed emotion names to
 * drawable ids; they are filled once in the static block and chosen by the type constants 1 and 2.
 * Two parallel lists hold the function panel's icon ids and labels. getImgByName returns 0 when
 * the type or the name is unknown, and callers use this to tell an emotion from anything else.
 */
package com.cyridor.app.utils;

import com.cyridor.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 聊天表情：按类型（1 经典笑脸，2 其他笑脸）的名字到图片的有序表；以及加号面板的功能图标和文字，
 * 顺序与聊天页处理点击的顺序一致（语音通话、照片、位置、名片、打赏、任务、投诉）。
 */
public class EmotionUtils {
    public static final int EMOTION_CLASSIC_TYPE = 1;
    public static final int EMOTION_LXH_TYPE = 2;

    /**
     * LinkedHashMap keeps insertion order, so iterating a map yields the emotions in the order
     * they are put in the static block.
     */
    private static final LinkedHashMap<String, Integer> EMOTION_CLASSIC_MAP = new LinkedHashMap<>();
    private static final LinkedHashMap<String, Integer> EMOTION_LXH_MAP = new LinkedHashMap<>();
    /**
     * Returned for unknown types, so callers can iterate or look up without a null check.
     */
    private static final LinkedHashMap<String, Integer> EMPTY_MAP = new LinkedHashMap<>();

    /**
     * The two lists pair by index, so both must keep the same length and order: index 0 is the
     * call icon with its label, and index 6 is the complaint icon.
     */
    public static final List<Integer> functionIcons = new ArrayList<>(Arrays.asList(
            R.drawable.chat_func_call,
            R.drawable.chat_func_photo,
            R.drawable.chat_func_location,
            R.drawable.chat_func_card,
            R.drawable.chat_func_tip,
            R.drawable.chat_func_task,
            R.drawable.chat_func_complain));

    public static final List<String> functionLabels = new ArrayList<>(Arrays.asList(
            "语音通话", "照片", "位置", "名片", "打赏", "任务", "投诉"));

    static {
        EMOTION_CLASSIC_MAP.put("[微笑]", R.drawable.emotion_classic_01);
        EMOTION_CLASSIC_MAP.put("[撇嘴]", R.drawable.emotion_classic_02);
        EMOTION_CLASSIC_MAP.put("[发呆]", R.drawable.emotion_classic_03);
        EMOTION_CLASSIC_MAP.put("[得意]", R.drawable.emotion_classic_04);
        EMOTION_CLASSIC_MAP.put("[流泪]", R.drawable.emotion_classic_05);
        EMOTION_CLASSIC_MAP.put("[害羞]", R.drawable.emotion_classic_06);
        EMOTION_CLASSIC_MAP.put("[闭嘴]", R.drawable.emotion_classic_07);
        EMOTION_CLASSIC_MAP.put("[睡觉]", R.drawable.emotion_classic_08);
        EMOTION_CLASSIC_MAP.put("[大哭]", R.drawable.emotion_classic_09);
        EMOTION_CLASSIC_MAP.put("[尴尬]", R.drawable.emotion_classic_10);
        EMOTION_CLASSIC_MAP.put("[发怒]", R.drawable.emotion_classic_11);
        EMOTION_CLASSIC_MAP.put("[调皮]", R.drawable.emotion_classic_12);
        EMOTION_CLASSIC_MAP.put("[呲牙]", R.drawable.emotion_classic_13);
        EMOTION_CLASSIC_MAP.put("[惊讶]", R.drawable.emotion_classic_14);
        EMOTION_CLASSIC_MAP.put("[难过]", R.drawable.emotion_classic_15);
        EMOTION_CLASSIC_MAP.put("[耍酷]", R.drawable.emotion_classic_16);
        EMOTION_CLASSIC_MAP.put("[冷汗]", R.drawable.emotion_classic_17);
        EMOTION_CLASSIC_MAP.put("[抓狂]", R.drawable.emotion_classic_18);
        EMOTION_CLASSIC_MAP.put("[呕吐]", R.drawable.emotion_classic_19);
        EMOTION_CLASSIC_MAP.put("[偷笑]", R.drawable.emotion_classic_20);

        EMOTION_LXH_MAP.put("[笑哈哈]", R.drawable.emotion_lxh_01);
        EMOTION_LXH_MAP.put("[好爱哦]", R.drawable.emotion_lxh_02);
        EMOTION_LXH_MAP.put("[噢耶]", R.drawable.emotion_lxh_03);
        EMOTION_LXH_MAP.put("[偷乐]", R.drawable.emotion_lxh_04);
        EMOTION_LXH_MAP.put("[挤眼]", R.drawable.emotion_lxh_05);
        EMOTION_LXH_MAP.put("[赞啊]", R.drawable.emotion_lxh_06);
        EMOTION_LXH_MAP.put("[好囧]", R.drawable.emotion_lxh_07);
        EMOTION_LXH_MAP.put("[哈欠]", R.drawable.emotion_lxh_08);
    }

    /** 该类型的表情表（名字到图片资源），未知类型为空表。 */
    public static LinkedHashMap<String, Integer> getEmotionMap(int emotionType) {
        // Returns the shared map itself, so changes made by one caller are seen by every later
        // lookup.
        switch (emotionType) {
            case EMOTION_CLASSIC_TYPE:
                return EMOTION_CLASSIC_MAP;
            case EMOTION_LXH_TYPE:
                return EMOTION_LXH_MAP;
            default:
                return EMPTY_MAP;
        }
    }

    /** 表情名字对应的图片资源，没有时为 0。 */
    public static int getImgByName(int emotionType, String imgName) {
        Integer id = getEmotionMap(emotionType).get(imgName);
        // Resource id 0 is never valid, so it marks both an unknown type and an unknown name. For
        // example, type 2 with "[微笑]" gives 0 because that name is only in the type 1 table.
        return id == null ? 0 : id;
    }
}
