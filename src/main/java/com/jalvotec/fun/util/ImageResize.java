/*
 * Turns a bitmap into JPEG bytes sized for a 32 KB limit. It first scales the longer side down to
 * at most 150 pixels, then re-encodes at falling quality until the bytes fit or quality runs out.
 */
package com.jalvotec.fun.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * 压缩图片为微信缩略图（不超过32K）
 */
public class ImageResize {

	private static final int MAX_BYTES = 32 * 1024;

	private static final int MAX_SIDE = 150;

	public static byte[] compressImage(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		// For example, 600x300 gives scale 0.25 and a 150x75 thumbnail; images already within 150
		// pixels keep scale 1.
		float scale = Math.min(1f, (float) MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
		Bitmap thumb = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
				Math.max(1, (int) (bitmap.getHeight() * scale)), true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int quality = 90;
		do {
			out.reset();
			thumb.compress(Bitmap.CompressFormat.JPEG, quality, out);
			quality -= 10;
		} while (out.size() > MAX_BYTES && quality > 0);
		return out.toByteArray();
	}
}
