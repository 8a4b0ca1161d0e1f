/*
 * Saves and checks image files in a named subfolder of the app's internal cache directory. Each
 * method resolves and creates that folder when it is used.
 */
package com.cyridor.app.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 头像等图片的磁盘缓存：应用缓存目录下的一个子目录
 */
public class FileUtil {
	private final Context context;
	private final String directoryName;

	// an activity makes it in a field, before its context is attached: the folder is found on use
	public FileUtil(Context context, String directoryName) {
		this.context = context;
		this.directoryName = directoryName;
	}

	private File directory() {
		File directory = new File(context.getCacheDir(), directoryName);
		// Creates the folder on each call, and does nothing if it already exists.
		directory.mkdirs();
		return directory;
	}

	// 目录路径，以 "/" 结尾
	public String getDirectoryPath() {
		return directory().getAbsolutePath() + File.separator;
	}

	public boolean isFileExists(String fileName) {
		return new File(directory(), fileName).exists();
	}

	public void saveBitmap(String fileName, Bitmap bitmap) {
		File file = new File(directory(), fileName);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// compress signals failure by returning false instead of throwing, so that case is
			// turned into an exception to reach the same cleanup.
			if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
				throw new IOException("compress returned false");
			}
		} catch (Exception e) {
			// A partly written file is deleted, so isFileExists does not report a broken image as
			// cached.
			file.delete();
			LogUtil.error("FileUtil", "save " + fileName + " failed: " + e);
		}
	}
}
