/*
 * Feeds a grid of chosen local photos, shown as circular images, followed by one add tile while
 * there are fewer than five photos. getCount makes room for that tile, and getView draws it at the
 * index just past the last photo. Photos are loaded from their file paths by the shared
 * ImageLoader, with a default image while loading, on failure or for an empty path. The photo list
 * is the caller's own list, kept by reference.
 */
package com.cyridor.app.fx.others;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.finalteam.galleryfinal.model.PhotoInfo;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyridor.app.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * 个人头像选择器适配器
 */
public class PersonalImgAdapter extends BaseAdapter {
    List<PhotoInfo> mPhotoList;
    private LayoutInflater inflater;
    private boolean shape;
    private Context mContext;

    public boolean isShape() {
        return shape;
    }

    public void setShape(boolean shape) {
        this.shape = shape;
    }

    /**
     * -1 until a position is set.
     */
    private int selectedPosition = -1;

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public PersonalImgAdapter(Context context, List<PhotoInfo> photoList) {
        inflater = LayoutInflater.from(context);
        mPhotoList = photoList;
        mContext = context;
    }

    public int getCount() {
        // Five photos fill the grid with no add tile, and fewer get one extra cell. For example, 3
        // photos give 4 cells, the last being the add tile.
        return (mPhotoList.size() == 5) ? 5 : (mPhotoList.size() + 1);
    }

    public Object getItem(int position) {
        return mPhotoList.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // A new cell view is inflated on every call, and convertView is never reused.
        convertView = inflater.inflate(R.layout.item_published_grida, parent, false);
        CircleImageView image = (CircleImageView) convertView.findViewById(R.id.item_grida_image);
        // The cell just past the last photo is the add tile.
        if (position == mPhotoList.size()) {
            image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.my_personal_img_add));
            if (position == 5) {
                image.setVisibility(View.GONE);
            }
        } else {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnFail(R.drawable.my_login_img_default)
                    .showImageForEmptyUri(R.drawable.my_login_img_default)
                    .showImageOnLoading(R.drawable.my_login_img_default)
                    .build();
            PhotoInfo photoInfo = mPhotoList.get(position);
            ImageLoader.getInstance().displayImage("file://" + photoInfo.getPhotoPath(), image, options);

        }
        return convertView;
    }
}
