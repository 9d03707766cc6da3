/*
 * Saves, reads and deletes JPEG files in folders under the app's directory on external storage,
 * and loads images from the network. loadBitmap ties these together: with a folder it first tries
 * a file named after the URL's hash, and otherwise downloads the image and stores it under that
 * name, so later calls read the file instead. Failures are printed and returned as null, or passed
 * over silently, instead of being thrown.
 */
package com.telvavia.hbjj.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Picture files under the app folder on external storage. Every folder argument is relative to
 * rootPath().
 */
public class ImageTools {

	public static String rootPath() {
		return Environment.getExternalStorageDirectory() + "/" + L.base.savefolder;
	}

	public static boolean checkSDCardAvailable() {
		// True only when storage is mounted with read and write access.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Writes the bitmap as JPEG under the exact file name given, replacing an older file. */
	public static void savePhotoToSDCard(Bitmap bitmap, String folder, String fileName) {
		File dir = new File(rootPath() + "/" + folder);
		dir.mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(new File(dir, fileName));
			// Quality 100 is the highest JPEG setting; JPEG keeps no alpha channel.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Null when the file does not exist. */
	public static Bitmap getPhotoFromSDCard(String folder, String fileName) {
		return BitmapFactory.decodeFile(rootPath() + "/" + folder + "/" + fileName);
	}

	/** Deletes folder/baseName.jpg; callers give the name without ".jpg". */
	public static void deletePhotoAtPathAndName(String folder, String baseName) {
		new File(rootPath() + "/" + folder + "/" + baseName + ".jpg").delete();
	}

	/** Deletes every file in the folder; the folder itself stays. */
	public static void deleteAllPhoto(String folder) {
		// listFiles returns null when the folder is missing or cannot be read.
		File[] files = new File(rootPath() + "/" + folder).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			// A subfolder that still holds files is not removed, because delete fails on a
			// non-empty directory.
			file.delete();
		}
	}

	/** Always a new bitmap, so the caller may recycle the source. */
	public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
		// The source is stretched to fill the requested size without keeping its aspect ratio, so
		// a 200x100 image drawn into 100x100 is squeezed horizontally.
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(result).drawBitmap(bitmap, null, new Rect(0, 0, width, height),
				new Paint(Paint.FILTER_BITMAP_FLAG));
		return result;
	}

	/**
	 * Downloads an image; null on failure. Runs on the calling (background) thread. With a folder,
	 * a file saved by an earlier download of the same URL is used instead, and a new download is
	 * saved there.
	 */
	public static Bitmap loadBitmap(String url, String folder) {
		// The file name comes from the URL's hash code: a hash of -1 gives "ffffffff.jpg".
		String fileName = Integer.toHexString(url.hashCode()) + ".jpg";
		Bitmap bitmap = null;
		if (folder != null && new File(rootPath() + "/" + folder + "/" + fileName).exists()) {
			bitmap = getPhotoFromSDCard(folder, fileName);
			// A file that cannot be decoded falls through to a fresh download.
			if (bitmap != null) {
				return bitmap;
			}
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// 10 seconds to connect and 20 seconds between reads; a timeout ends in the catch with
			// a null bitmap.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			InputStream in = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (folder != null && bitmap != null) {
			// Saved only after a successful decode, so a failed download leaves no file.
			savePhotoToSDCard(bitmap, folder, fileName);
		}
		return bitmap;
	}
}
