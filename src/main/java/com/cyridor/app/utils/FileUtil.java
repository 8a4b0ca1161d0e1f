package com.cyridor.app.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 头像等图片的磁盘缓存：应用缓存目录下的一个子目录
 */
public class FileUtil {
	private final File directory;

	public FileUtil(Context context, String directoryName) {
		directory = new File(context.getCacheDir(), directoryName);
		directory.mkdirs();
	}

	// 目录路径，以 "/" 结尾
	public String getDirectoryPath() {
		return directory.getAbsolutePath() + File.separator;
	}

	public boolean isFileExists(String fileName) {
		return new File(directory, fileName).exists();
	}

	public void saveBitmap(String fileName, Bitmap bitmap) {
		try (FileOutputStream out = new FileOutputStream(new File(directory, fileName))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			LogUtil.error("FileUtil", "save " + fileName + " failed: " + e);
		}
	}
}
