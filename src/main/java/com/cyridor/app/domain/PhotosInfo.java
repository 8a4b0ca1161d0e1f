/*
 * Holds one photo's id, file path, pixel width and height and a user icon drawable, with plain
 * getters and setters and a toString that lists every field. The string constants repeat the field
 * names, so code elsewhere can refer to each field by a fixed name.
 */
package com.cyridor.app.domain;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

/**
 * 照片列表
 */
public class PhotosInfo implements Serializable{
	
	public static final String PHOTOID = "photoId";//照片ID
	public static final String USERICON = "userIcon";//用户头像
	public static final String WIDTH = "width"; //照片宽度
	public static final String HEIGHT = "height"; //照片高度
	public static final String PHOTOPATH = "photoPath";//照片路径
	
	private int photoId;//照片ID
	private int height;//照片高度
	private String photoPath;//照片路径
	private int width;//照片宽度
	private Drawable userIcon;//用户头像
	
	public PhotosInfo() {
		
	}
	
	/**
	 * Arguments come as id, path, height, then width, so width and height are in the opposite
	 * order to the field declarations and are easy to swap by mistake.
	 */
	public PhotosInfo(int photoId, String photoPath, int height, int width, Drawable userIcon) {	
		super();		
		this.photoId = photoId;
		this.photoPath = photoPath;
		this.height = height;
		this.width = width;
		this.userIcon = userIcon;
		
	}
	public Drawable getUserIcon() {
		return userIcon;
	}
	public void setUserIcon(Drawable userIcon) {
		this.userIcon = userIcon;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public int getPhotoId() {
		return photoId;
	}
	public void setPhotoId(int photoId) {
		this.photoId = photoId;
	}
	public String getPhotoPath() {
		return photoPath;
	}
	public void setPhotoPath(String photoPath) {
		this.photoPath = photoPath;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}

	@Override
	public String toString() {
		return "PhotosInfo{" +
				"height=" + height +
				", photoId=" + photoId +
				", photoPath='" + photoPath + '\'' +
				", width=" + width +
				", userIcon=" + userIcon +
				'}';
	}
}
