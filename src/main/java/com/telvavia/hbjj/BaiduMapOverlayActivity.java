/*
 * Opens a screen holding a single map view built in code, with a marker placed from the
 * coordinates and zoom level passed in the starting intent.
 */
package com.telvavia.hbjj;

import android.app.Activity;
import android.os.Bundle;

import com.baidu.mapapi.map.MapView;

/**
 * Shows a map with a marker at the extras "lat" and "lng" (Strings), at zoom level "zoom".
 */
public class BaiduMapOverlayActivity extends Activity {

	private MapView mMapView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		mMapView = new MapView(this);
		// The extras arrive as Strings and are parsed here, so a missing or non-numeric extra
		// makes onCreate throw.
		mMapView.setMarker(Double.valueOf(bundle.getString("lat")), Double.valueOf(bundle.getString("lng")),
				Float.valueOf(bundle.getString("zoom")));
		setContentView(mMapView);
	}
}
