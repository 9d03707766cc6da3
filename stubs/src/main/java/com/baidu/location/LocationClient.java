/*
 * Stand-in for the Baidu location service (com.baidu.location.LocationClient). It hands on to
 * Android's LocationManager (last known GPS fix, type 61, else last known network fix, type 161) and,
 * when the option asks for an address, to Geocoder (address line and locality as city). Fixes go to
 * the listeners on the main thread at start() and then every scan span until stop(); a scan span
 * under 1000 ms gives one fix.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private Context context;
	private Geocoder geocoder;
	private LocationClientOption option = new LocationClientOption();
	private List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private Handler handler = new Handler(Looper.getMainLooper());
	private boolean started = false;

	private Runnable scan = new Runnable() {
		@Override
		public void run() {
			BDLocation location = locate();
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
				listener.onReceiveLocation(location);
			}
			if (started && option.scanSpan >= 1000) {
				handler.postDelayed(this, option.scanSpan);
			}
		}
	};

	public LocationClient(Context context) {
		this.context = context;
		this.geocoder = new Geocoder(context);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void start() {
		if (!started) {
			started = true;
			handler.post(scan);
		}
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(scan);
	}

	public boolean isStarted() {
		return started;
	}

	private BDLocation locate() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		int type = BDLocation.TypeGpsLocation;
		Location fix = null;
		if (option.openGps) {
			// Only the last known fix is read and no new one is requested, so a device that has
			// none gets type 62, whereas the Baidu SDK takes a fresh fix.
			fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		if (fix == null) {
			type = BDLocation.TypeNetWorkLocation;
			fix = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if (fix == null) {
			return new BDLocation(BDLocation.TypeCriteriaException, 0, 0, null, null);
		}
		String addrStr = null;
		String city = null;
		if (option.isNeedAddress) {
			try {
				List<Address> addresses = geocoder.getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
				if (addresses != null && addresses.size() > 0) {
					addrStr = addresses.get(0).getAddressLine(0);
					city = addresses.get(0).getLocality();
				}
			} catch (IOException e) {
				// no address this time
			}
		}
		return new BDLocation(type, fix.getLatitude(), fix.getLongitude(), addrStr, city);
	}
}
