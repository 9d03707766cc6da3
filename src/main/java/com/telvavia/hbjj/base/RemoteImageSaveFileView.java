/*
 * Adds to RemoteImageView only a way to give its loader a folder, so downloaded pictures are also
 * kept as files.
 */
package com.telvavia.hbjj.base;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A RemoteImageView that keeps each downloaded picture as a file under
 * ImageTools.rootPath()/folder and shows that file the next time the same URL is set.
 */
public class RemoteImageSaveFileView extends RemoteImageView {

	// The only two-argument constructor: MainActivity calls new RemoteImageSaveFileView(this, null).
	public RemoteImageSaveFileView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Call before setImageUrl. */
	public void setDefaultPath(String folder) {
		// The loader copies the folder when each download begins, so a later change affects only
		// later downloads.
		imageLoader.setDefaultPath(folder);
	}
}
