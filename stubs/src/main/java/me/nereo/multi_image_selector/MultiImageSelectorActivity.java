// Stand-in for multi-image-selector's MultiImageSelectorActivity (not served): the same picking screen, returning the chosen paths as its result.
package me.nereo.multi_image_selector;

import android.content.Intent;
import android.os.Bundle;

import cn.finalteam.galleryfinal.PhotoSelectActivity;
import cn.finalteam.galleryfinal.model.PhotoInfo;

import java.util.ArrayList;

public class MultiImageSelectorActivity extends PhotoSelectActivity {
    public static final String EXTRA_SHOW_CAMERA = "show_camera";
    public static final String EXTRA_SELECT_MODE = "select_count_mode";
    public static final String EXTRA_MAX_IMAGE = "max_select_count";
    public static final String EXTRA_DEFAULT_SELECTED_LIST = "default_list";
    /** the key the caller reads the chosen paths under */
    public static final String EXTRA_RESULT = "foid";
    public static final int MODE_MULTI = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent in = getIntent();
        int max = in.getIntExtra(EXTRA_SELECT_MODE, MODE_MULTI) == MODE_MULTI ? in.getIntExtra(EXTRA_MAX_IMAGE, 9) : 1;
        in.putExtra(EXTRA_MAX, max);
        in.putExtra(EXTRA_SELECTED, in.getStringArrayListExtra(EXTRA_DEFAULT_SELECTED_LIST));
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPicked(ArrayList<PhotoInfo> picked) {
        ArrayList<String> paths = new ArrayList<String>();
        for (PhotoInfo p : picked) paths.add(p.getPhotoPath());
        // The paths go back under this class's EXTRA_RESULT key, unlike multi-image-selector,
        // which uses "select_result".
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_RESULT, paths));
        finish();
    }
}
