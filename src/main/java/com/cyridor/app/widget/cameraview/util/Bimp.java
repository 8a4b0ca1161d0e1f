/*
 * Photos picked while editing a profile, kept in one static list that every screen shares.
 */
package com.cyridor.app.widget.cameraview.util;

import com.cyridor.app.domain.PTPhotoInfo;

import java.util.ArrayList;

/**
 * 编辑资料时选中的照片，各页面共用。
 */
public class Bimp {

    public static ArrayList<PTPhotoInfo> tempSelectBitmap = new ArrayList<PTPhotoInfo>();
}
