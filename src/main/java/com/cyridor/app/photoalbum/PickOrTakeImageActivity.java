/*
 * Reuses the gallery library's photo picker, limiting how many photos may be chosen and returning
 * the chosen file paths to the caller. The limit comes from the extra_nums extra and is copied
 * into the library's own extra before the picker starts. On picking, the paths go back under
 * "foid" with result code 66, and the screen closes.
 */
package com.cyridor.app.photoalbum;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import cn.finalteam.galleryfinal.PhotoSelectActivity;
import cn.finalteam.galleryfinal.model.PhotoInfo;

/**
 * 选择本机图片：最多选 extra_nums 张，结果码 66，路径列表放在 "foid"
 */
public class PickOrTakeImageActivity extends PhotoSelectActivity {
    public static final String EXTRA_NUMS = "extra_nums";
    public static final String EXTRA_RESULT = "foid";
    public static final int RESULT_PICKED = 66;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The limit defaults to 9 when extra_nums is absent. It is written into the intent before
        // super.onCreate so that it is already present when the superclass's onCreate runs.
        getIntent().putExtra(EXTRA_MAX, getIntent().getIntExtra(EXTRA_NUMS, 9));
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPicked(ArrayList<PhotoInfo> picked) {
        ArrayList<String> paths = new ArrayList<String>();
        // Paths keep the order of the picked list.
        for (PhotoInfo p : picked) paths.add(p.getPhotoPath());
        setResult(RESULT_PICKED, new Intent().putStringArrayListExtra(EXTRA_RESULT, paths));
        finish();
    }
}
