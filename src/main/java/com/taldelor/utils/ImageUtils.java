package com.taldelor.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public final class ImageUtils {
	/** The most a thumbnail sent in a message may take. */
	private static final int MAX_THUMBNAIL = 3800;

	/** The thumbnail as it is when small enough, else halved and recompressed as JPEG until it is. */
	public static byte[] makeThumbnail(byte[] image) {
		// Small images come back as the same array, not a copy, in their own format.
		if (image.length <= MAX_THUMBNAIL) {
			return image;
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
		byte[] result = image;
		// Stops at 1 pixel wide or high even if still over the limit, so the result can exceed it.
		// For example, 1600×1200 goes to 800×600, then 400×300, and so on until the JPEG fits.
		while (result.length > MAX_THUMBNAIL && bitmap.getWidth() > 1 && bitmap.getHeight() > 1) {
			// Each pass halves the last scaled bitmap, not the original.
			bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, true);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
			result = out.toByteArray();
		}
		return result;
	}
}
