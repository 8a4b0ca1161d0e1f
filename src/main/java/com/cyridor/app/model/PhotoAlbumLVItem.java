/*
 * Holds one photo folder for a list: its path, how many images it holds and the path of its first
 * image. All three are set through the constructor and can be changed through the setters.
 */
package com.cyridor.app.model;

//照片文件夹的名称
//文件夹中照片的数量
//第一个照片的地址

public class PhotoAlbumLVItem {
    //pathName: 文件夹的路径,如 /storage/emulated/0/DCIM/Camera
    private String pathName;
    /**
     * Kept exactly as passed in, and nothing here checks it against the folder's contents.
     */
    private int fileCount;
    private String firstImagePath;

    public PhotoAlbumLVItem(String pathName, int fileCount, String firstImagePath){
        this.pathName = pathName;
        this.fileCount = fileCount;
        this.firstImagePath = firstImagePath;
    }

    public String getPathName() {
        return pathName;
    }

    public void setPathName(String pathName) {
        this.pathName = pathName;
    }

    public int getFileCount() {
        return fileCount;
    }

    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
    }

    public String getFirstImagePath() {
        return firstImagePath;
    }

    public void setFirstImagePath(String firstImagePath) {
        this.firstImagePath = firstImagePath;
    }

    @Override
    public String toString() {
        return "SelectImgGVItem{" +
                "pathName='" + pathName + '\'' +
                ", fileCount=" + fileCount +
                ", firstImagePath='" + firstImagePath + '\'' +
                '}';
    }
}
