/*
 * Plays a live RTSP stream full screen in a VideoView with standard playback controls. The host
 * comes from the "hbjj.liveHost" system property, or a built-in default if it is not set.
 */
package com.telvavia.hbjj;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.telvavia.hbjj.base.BaseUi;

public class SpzbActivity extends BaseUi {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView; Android does not allow window features to be requested
		// after content has been added.
		this.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

		// 加载xml文件
		setContentView(R.layout.activity_spzb);

		VideoView videoview = (VideoView) findViewById(R.id.videoview);
		// 初始化URL
		 Uri uri = Uri.parse("rtsp://" + System.getProperty("hbjj.liveHost", "203.0.113.10") + ":554/live/1/66251FC11353191F/e7ooqwcfbqjoo80j.sdp"); 
		videoview.setMediaController(new MediaController(this));
		videoview.setVideoURI(uri);
		videoview.start();
		videoview.requestFocus();}}
