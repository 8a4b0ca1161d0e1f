/*
 * Shows a grid of up to five photo cells plus a trailing "add" cell, loading each photo from a
 * local cache file, the network or a device path. getCount decides how many cells exist, and
 * getView picks a source for each cell. Remote photos whose cache file is missing are shown
 * through Picasso while saveOOSImage runs on a new thread, so a later bind can find the cache
 * file. The remote check reads the static list Bimp.tempSelectBitmap, but the URL and file name
 * come from mPhotoList, so both lists must line up by position.
 */
package com.cyridor.app.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.picasso.Picasso;
import com.cyridor.app.R;
import com.cyridor.app.domain.PTPhotoInfo;
import com.cyridor.app.widget.cameraview.util.Bimp;
import com.cyridor.app.widget.cameraview.util.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.List;

/**
 * BaseAdapter whose cells are photos from mPhotoList plus, while fewer than five photos exist, one
 * extra cell at the end.
 */
public class OSSImgAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    List<PTPhotoInfo> mPhotoList;
    /**
     * Defaults to -1 for no selection; the adapter only stores and returns it and never reads it
     * while binding cells.
     */
    private int selectedPosition = -1;// 选中的位置
    /**
     * Only stored and exposed through isShape/setShape; getView does not consult it.
     */
    private boolean shape;
    private static final String TAG = "OSSImgAdapter";
    private Context mContext;



    public OSSImgAdapter(Context context, List<PTPhotoInfo> mPhotoLists) {
        this.inflater = LayoutInflater.from(context);
        this.mPhotoList = mPhotoLists;
        mContext = context;
    }

    public boolean isShape() {
        return shape;
    }

    public void setShape(boolean isShape) {
        this.shape = isShape;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public int getCount() {
        // With fewer than five photos one extra cell is added for the add button, e.g. 3 photos
        // give 4 cells; with exactly 5 photos the count stays 5 and no add cell appears.
        return (mPhotoList.size() == 5) ? 5 : mPhotoList.size()+1;
    }

    @Override
    public Object getItem(int arg0) {
        // Only valid below mPhotoList.size(); the trailing add cell has no backing item.
        return mPhotoList.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {

        // Every item reports id 0, so ids cannot tell cells apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call and convertView is ignored, so no recycled cell
        // state carries over.
        final View view = inflater.inflate(R.layout.item_published_grida,parent,false);
        final CircleImageView imageView = (CircleImageView) view.findViewById(R.id.item_grida_image);
        // The position just past the last photo is the add cell and gets the add-image drawable.
        if (position == mPhotoList.size()) {
            imageView.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.my_personal_img_add));
            if (position == 5) {
                imageView.setVisibility(View.GONE);
            }
        }else {
            // A URL longer than three characters marks a remote photo; anything else is treated as
            // a local file path.
            if (Bimp.tempSelectBitmap.get(position).getPhotoUrl() != null && Bimp.tempSelectBitmap.get(position).getPhotoUrl().length() > 3) {
                final String photoName = mPhotoList.get(position).getPhotoUrl().substring(mPhotoList.get(position).getPhotoUrl().lastIndexOf("/")+1);
                final String cachePath = mContext.getCacheDir()+"/"+photoName+".jpg";
                Log.i(TAG, "cachePath=" + cachePath+"  ,photoName=" + photoName);
                if (isExistsFile(cachePath)) {
                    Log.i(TAG, "从cache文件中加载");
                    Picasso.with(mContext).load(new File(cachePath)).placeholder(R.drawable.my_login_img_default).error(R.drawable.my_login_img_default).into(imageView);
                }else {
                    Log.i(TAG, "从网上中加载");
                    Picasso.with(mContext).load(mPhotoList.get(position).getPhotoUrl())
                            .placeholder(R.drawable.my_login_img_default).error(R.drawable.my_login_img_default).into(imageView);
                    // The fetch runs on its own thread so getView does not wait on it; a new
                    // thread starts on each bind that misses the cache.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            saveOOSImage(photoName,cachePath);
                        }
                    }).start();
                }
            }else {
                // Local photos go through Universal Image Loader with the default avatar shown
                // while loading, on failure and for an empty URI.
                DisplayImageOptions options = new DisplayImageOptions
                        .Builder()
                        .showImageOnFail(R.drawable.my_login_img_default)
                        .showImageForEmptyUri(R.drawable.my_login_img_default)
                        .showImageOnLoading(R.drawable.my_login_img_default)
                        .build();
                PTPhotoInfo photoInfo = Bimp.tempSelectBitmap.get(position);

                ImageLoader.getInstance().displayImage("file://" + photoInfo.getPhotoPath(), imageView,options);
            }
        }
        return view;
    }

    // 判断文件是否存在
    public boolean isExistsFile(String url) {
        // Any exception while checking the path is swallowed and reported as "not found".
        boolean isExists = false;
        try{
            File f=new File(url);
            if(f.exists()){
                isExists = true;
            }

        }catch (Exception e) {

        }
        return isExists;
    }

    // 进行离线保存
    public void saveOOSImage(String photoName, String cachePath) {
        // Passes the photo name and target cache path to Utils.ossAsyncGetObject; the callback
        // only logs success or failure and does not refresh any cell.
        Utils.ossAsyncGetObject(mContext, photoName, cachePath,
                new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                    @Override
                    public void onSuccess(GetObjectRequest getObjectRequest, GetObjectResult getObjectResult) {
                        Log.e(TAG, "oos保存本地  onSuccess________getObjectRequest1=" + getObjectRequest.toString() + "    ,getObjectResult2=" + getObjectResult.toString());
                    }

                    @Override
                    public void onFailure(GetObjectRequest getObjectRequest, ClientException e, ServiceException e1) {
                        Log.e(TAG, "oos保存本地 onFailure________getObjectRequest=" + getObjectRequest.toString() +
                                "    ,e=" + e +"    ,e1="+e1);
                    }
                });
    }
}
