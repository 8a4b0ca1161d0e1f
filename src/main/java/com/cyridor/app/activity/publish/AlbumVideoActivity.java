/*
 * Lists one picture-album row followed by every video MediaStore returns, newest first. A video
 * row broadcasts that video's path and closes. The album row opens a multi-image picker and passes
 * its result back to this screen's caller. The videos list and the rows list stay offset by
 * exactly one, and onListItemClick relies on that.
 */
package com.cyridor.app.activity.publish;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cyridor.app.R;

import java.io.File;
import java.util.ArrayList;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

/**
 * 相册：第一行从相册选图片（结果码 66，路径列表放在 "foid"），其下是设备上的视频（MediaStore）；
 * 选中的视频以 "video_url" 广播，video_url 与 localurl 都是它的路径（不传截图，video_pic_url 为空）。
 */
public class AlbumVideoActivity extends ListActivity {
    /**
     * Full file paths in the same order as rows 1 onward; video i is shown on list row i + 1.
     */
    private final ArrayList<String> videos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> rows = new ArrayList<>();
        rows.add(getString(R.string.album_pictures));
        // Only the file path column is queried, sorted by date added descending so the newest
        // videos come first.
        Cursor c = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.DATA}, null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");
        // A null cursor leaves only the album row in the list.
        while (c != null && c.moveToNext()) {
            videos.add(c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)));
            // The row shows just the file name; the full path stays in videos at the matching
            // index.
            rows.add(new File(videos.get(videos.size() - 1)).getName());
        }
        if (c != null) c.close();
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Row 0 is the album entry; any other row maps to videos at position - 1, e.g. row 3 reads
        // videos.get(2).
        if (position > 0) {
            String path = videos.get(position - 1);
            // setPackage restricts delivery to receivers in this app; both extras carry the same
            // path.
            sendBroadcast(new Intent("video_url").setPackage(getPackageName()).putExtra("video_url", path).putExtra("localurl", path));
            finish();
            return;
        }
        Intent intent = new Intent(this, MultiImageSelectorActivity.class);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, false);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, MultiImageSelectorActivity.MODE_MULTI);
        // Picker runs without the camera, in multi-select mode, with at most 6 images.
        intent.putExtra(MultiImageSelectorActivity.EXTRA_MAX_IMAGE, 6);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On cancel or missing data no result is set, so the caller gets the default canceled
        // result; the activity closes in both cases.
        if (resultCode == RESULT_OK && data != null) {
            ArrayList<String> paths = data.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);
            setResult(66, new Intent().putStringArrayListExtra("foid", paths));
        }
        finish();
    }
}
