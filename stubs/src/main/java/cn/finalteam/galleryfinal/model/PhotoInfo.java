// Stand-in for GalleryFinal's PhotoInfo (not served): one picked photo.
package cn.finalteam.galleryfinal.model;

import java.io.Serializable;

public class PhotoInfo implements Serializable {
    private int photoId;
    private String photoPath;

    public PhotoInfo(int photoId, String photoPath) {
        this.photoId = photoId;
        this.photoPath = photoPath;
    }

    public int getPhotoId() {
        return photoId;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    @Override
    public String toString() {
        return "PhotoInfo[" + photoId + " " + photoPath + "]";
    }
}
