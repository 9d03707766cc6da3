/*
 * Serves bitmaps by URL from a memory cache, or starts one background thread per URL that calls
 * ImageTools.loadBitmap with the folder set at that moment. The result comes back through a
 * Handler on the main looper. There it removes the URL's waiter list and, on success, caches the
 * bitmap and calls every waiter back. Both maps stay on one thread only if loadImage is also
 * called on the UI thread.
 */
package com.telvavia.hbjj.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import com.telvavia.hbjj.base.ImageTools;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Loads images by URL on a background thread and keeps them in memory. After setDefaultPath they
 * are also kept as files under ImageTools.rootPath()/folder. A URL that is already downloading is
 * not fetched again: every caller waiting for it is called back, on the UI thread.
 */
public class AsyncImageLoader {
	/**
	 * Soft references can be cleared under memory pressure, so a URL may be downloaded again
	 * later.
	 */
	private HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
	// URL -> callers waiting for its download; used on the UI thread only
	private HashMap<String, LinkedList<Waiter>> loading = new HashMap<String, LinkedList<Waiter>>();
	private Handler handler;
	private String folder;

	public interface ImageDownloadCallBack {
		public void onImageDownloaded(ImageView imageView, Bitmap bitmap);
	}

	public AsyncImageLoader(Context context) {
		handler = new Handler(context.getMainLooper());
	}

	public void setDefaultPath(String folder) {
		this.folder = folder;
	}

	/**
	 * Returns the bitmap if it is in memory. Otherwise returns null and calls back with the same
	 * imageView once the download succeeds (a failed download calls nobody back).
	 */
	public Bitmap loadImage(ImageView imageView, final String url, ImageDownloadCallBack callBack) {
		SoftReference<Bitmap> ref = imageCache.get(url);
		Bitmap cached = ref == null ? null : ref.get();
		if (cached != null) {
			return cached;
		}
		Waiter waiter = new Waiter();
		waiter.imageView = imageView;
		waiter.callBack = callBack;
		LinkedList<Waiter> waiters = loading.get(url);
		// A second request for a URL that is still loading joins the list instead of starting
		// another thread.
		if (waiters != null) {
			waiters.add(waiter);
			return null;
		}
		waiters = new LinkedList<Waiter>();
		waiters.add(waiter);
		loading.put(url, waiters);
		// Captured now, so a later setDefaultPath does not move a download that is already
		// running.
		final String path = folder;
		new Thread() {
			@Override
			public void run() {
				final Bitmap bitmap = ImageTools.loadBitmap(url, path);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Removed even on failure, so the next loadImage for this URL tries again.
						LinkedList<Waiter> done = loading.remove(url);
						if (bitmap == null) {
							return;
						}
						imageCache.put(url, new SoftReference<Bitmap>(bitmap));
						for (Waiter w : done) {
							w.callBack.onImageDownloaded(w.imageView, bitmap);
						}
					}
				});
			}
		}.start();
		return null;
	}

	private static class Waiter {
		ImageView imageView;
		ImageDownloadCallBack callBack;
	}
}
