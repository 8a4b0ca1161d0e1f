// Stand-in for GalleryFinal's picking screens (not served): lists the device's images (MediaStore) to pick from, or asks the camera for one.
package cn.finalteam.galleryfinal;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.finalteam.galleryfinal.model.PhotoInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class PhotoSelectActivity extends Activity {
    public static final String EXTRA_MAX = "galleryfinal_max";
    public static final String EXTRA_CAMERA = "galleryfinal_camera";
    /** paths chosen before, shown as chosen */
    public static final String EXTRA_SELECTED = "galleryfinal_selected";
    private static final int REQUEST_CAMERA = 1;

    private final List<PhotoInfo> photos = new ArrayList<PhotoInfo>();
    private final ArrayList<PhotoInfo> chosen = new ArrayList<PhotoInfo>();
    private int max;
    private TextView title;
    private Button done;
    private BaseAdapter adapter;

    static File cacheDir(android.content.Context context) {
        File dir = new File(context.getCacheDir(), "galleryfinal");
        dir.mkdirs();
        return dir;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        max = Math.max(1, getIntent().getIntExtra(EXTRA_MAX, 1));
        if (getIntent().getBooleanExtra(EXTRA_CAMERA, false)) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
            return;
        }
        loadPhotos();
        ArrayList<String> selected = getIntent().getStringArrayListExtra(EXTRA_SELECTED);
        if (selected != null) {
            for (PhotoInfo p : photos) {
                if (selected.contains(p.getPhotoPath()) && chosen.size() < max) chosen.add(p);
            }
        }
        setContentView(buildView());
        update();
    }

    private void loadPhotos() {
        Cursor c = null;
        try {
            c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA},
                    null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            while (c != null && c.moveToNext()) {
                String path = c.getString(1);
                if (path != null) photos.add(new PhotoInfo(c.getInt(0), path));
            }
        } catch (RuntimeException e) {
            Log.e("GalleryFinal", "cannot list images", e);
        } finally {
            if (c != null) c.close();
        }
    }

    private View buildView() {
        ThemeConfig theme = GalleryFinal.coreConfig != null ? GalleryFinal.coreConfig.themeConfig : ThemeConfig.DEFAULT;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(this);
        bar.setBackgroundColor(theme.titleBarBgColor);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        title = new TextView(this);
        title.setTextColor(theme.titleBarTextColor);
        title.setTextSize(18);
        title.setPadding(24, 24, 24, 24);
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        done = new Button(this);
        done.setText("完成");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPicked(new ArrayList<PhotoInfo>(chosen));
            }
        });
        if (max > 1) bar.addView(done);
        root.addView(bar);
        if (photos.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("没有图片");
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(24, 48, 24, 48);
            root.addView(empty);
        }
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return photos.size();
            }

            @Override
            public Object getItem(int position) {
                return photos.get(position);
            }

            @Override
            public long getItemId(int position) {
                return photos.get(position).getPhotoId();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                FrameLayout cell = (FrameLayout) convertView;
                int size = parent.getWidth() > 0 ? parent.getWidth() / 3 : 200;
                if (cell == null) {
                    cell = new FrameLayout(PhotoSelectActivity.this);
                    cell.setLayoutParams(new AbsListView.LayoutParams(size, size));
                    ImageView image = new ImageView(PhotoSelectActivity.this);
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    cell.addView(image, new FrameLayout.LayoutParams(size, size));
                }
                PhotoInfo p = photos.get(position);
                ImageView image = (ImageView) cell.getChildAt(0);
                if (GalleryFinal.coreConfig != null && GalleryFinal.coreConfig.imageLoader != null) {
                    GalleryFinal.coreConfig.imageLoader.displayImage(PhotoSelectActivity.this, p.getPhotoPath(), image,
                            null, size, size);
                }
                cell.setBackgroundColor(chosen.contains(p) ? Color.rgb(0x3F, 0x51, 0xB5) : Color.LTGRAY);
                cell.setPadding(chosen.contains(p) ? 8 : 2, chosen.contains(p) ? 8 : 2, 2, 2);
                return cell;
            }
        };
        grid.setAdapter(adapter);
        if (GalleryFinal.coreConfig != null && GalleryFinal.coreConfig.pauseOnScrollListener != null) {
            grid.setOnScrollListener(GalleryFinal.coreConfig.pauseOnScrollListener);
        }
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PhotoInfo p = photos.get(position);
                if (max == 1) {
                    ArrayList<PhotoInfo> one = new ArrayList<PhotoInfo>();
                    one.add(p);
                    onPicked(one);
                    return;
                }
                if (chosen.contains(p)) {
                    chosen.remove(p);
                } else if (chosen.size() < max) {
                    chosen.add(p);
                }
                update();
            }
        });
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }

    private void update() {
        title.setText(max > 1 ? "选择图片 (" + chosen.size() + "/" + max + ")" : "选择图片");
        done.setEnabled(!chosen.isEmpty());
        adapter.notifyDataSetChanged();
    }

    /** The camera answers with a small picture; it is kept in the picker's cache as a JPEG. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAMERA) return;
        Bitmap bitmap = resultCode == RESULT_OK && data != null ? (Bitmap) data.getParcelableExtra("data") : null;
        if (bitmap == null) {
            finish();
            return;
        }
        File file = new File(cacheDir(this), "IMG_" + System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (Exception e) {
            Log.e("GalleryFinal", "cannot keep the photo", e);
            finish();
            return;
        }
        ArrayList<PhotoInfo> one = new ArrayList<PhotoInfo>();
        one.add(new PhotoInfo((int) (file.lastModified() / 1000), file.getAbsolutePath()));
        onPicked(one);
    }

    /** Hands the chosen photos to the caller and closes. */
    protected void onPicked(ArrayList<PhotoInfo> picked) {
        GalleryFinal.deliver(picked);
        finish();
    }
}
