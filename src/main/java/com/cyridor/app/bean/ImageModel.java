/*
 * Public-field holder with no accessors; selected starts as false.
 */
package com.cyridor.app.bean;

import android.graphics.drawable.Drawable;

/**
 * 表情面板底部的一个表情组图标：图标、名字和是否选中。
 */
public class ImageModel {
    public Drawable drawable;
    public String imagePath;
    public boolean selected;
}
