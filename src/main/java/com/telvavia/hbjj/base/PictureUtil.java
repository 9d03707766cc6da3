/*
 * Prepares pictures from file paths. It decodes them at a reduced power-of-two scale, can crop a
 * centred thumbnail, and turns a bitmap into a single-line Base64 string of its JPEG bytes. It can
 * also ask the media scanner to index a saved file.
 */
package com.telvavia.hbjj.base;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Pictures for upload: downsampled decoding and Base64 of the JPEG bytes (the inverse of
 * BaseUi.stringtoBitmap).
 */
public class PictureUtil {

	public static String bitmapToString(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Uses JPEG at quality 80; NO_WRAP keeps the Base64 on one line with no breaks.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	public static String bitmapToString(String filePath) {
		return bitmapToString(getSmallBitmap(filePath));
	}

	/** 压缩图: decoded at no less than 480x800 where the picture is that large. */
	public static Bitmap getSmallBitmap(String filePath) {
		return decodeSampled(filePath, 480, 800);
	}

	/** A width x height thumbnail cut from the middle of the picture. */
	public static Bitmap getSmallSizeBitmap(String filePath, int width, int height) {
		// OPTIONS_RECYCLE_INPUT recycles the decoded bitmap once the thumbnail is cut from it.
		return ThumbnailUtils.extractThumbnail(decodeSampled(filePath, width, height), width,
				height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	/** 保存图片到系统相册中 */
	public static void galleryAddPic(Context context, String filePath) {
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		intent.setData(Uri.fromFile(new File(filePath)));
		context.sendBroadcast(intent);
	}

	// Halves the size while both sides stay at least the requested size.
	private static Bitmap decodeSampled(String filePath, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// A bounds-only decode loads no pixels; it just fills outWidth and outHeight.
		BitmapFactory.decodeFile(filePath, options);
		int sampleSize = 1;
		// For a 3000x4000 picture at 480x800: 2 gives 1500x2000 and 4 gives 750x1000, but 8 would
		// give 375 wide, so 4 is used.
		while (options.outWidth / (sampleSize * 2) >= width
				&& options.outHeight / (sampleSize * 2) >= height) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(filePath, options);
	}
}
