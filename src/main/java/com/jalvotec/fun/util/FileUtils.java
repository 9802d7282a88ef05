/*
 * Keeps bitmaps as PNG files in an images folder under the app's cache directory: the constructor
 * creates the folder, and every other method resolves a file name inside it to read, test or
 * write.
 */
package com.jalvotec.fun.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片文件缓存，存放在应用的缓存目录
 */
public class FileUtils {

	private final File dir;

	public FileUtils(Context context) {
		dir = new File(context.getCacheDir(), "images");
		// mkdirs returns false when the folder already exists, so its result is not checked.
		dir.mkdirs();
	}

	public Bitmap getBitmap(String fileName) {
		return BitmapFactory.decodeFile(new File(dir, fileName).getPath());
	}

	public boolean isFileExists(String fileName) {
		return new File(dir, fileName).exists();
	}

	public void savaBitmap(String fileName, Bitmap bitmap) throws IOException {
		FileOutputStream out = new FileOutputStream(new File(dir, fileName));
		try {
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
