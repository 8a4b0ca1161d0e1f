/*
 * One static list shared by all screens; entries stay in it until some code removes them.
 */
package com.cyridor.app.widget.cameraview.util.constant;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 选图、编辑资料过程中打开的页面，便于一起关闭。
 */
public class PublicWay {

    public static List<Activity> activityList = new ArrayList<Activity>();
}
