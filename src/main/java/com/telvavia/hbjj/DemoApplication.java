/*
 * Initializes the Baidu map SDK when the application process starts.
 */
package com.telvavia.hbjj;

import android.app.Application;

import com.baidu.mapapi.SDKInitializer;

public class DemoApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		SDKInitializer.initialize(this);
	}
}
