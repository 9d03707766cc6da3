/*
 * Stand-in for the Baidu location SDK's fix (com.baidu.location.BDLocation): coordinates, the kind of
 * fix and, when asked for, the address and city. Filled in by the stand-in LocationClient.
 */
package com.baidu.location;

public class BDLocation {

	public static final int TypeGpsLocation = 61;
	// No fix could be had (no provider has a last known location).
	public static final int TypeCriteriaException = 62;
	public static final int TypeNetWorkLocation = 161;

	private double latitude;
	private double longitude;
	private int locType;
	private String addrStr;
	private String city;

	BDLocation(int locType, double latitude, double longitude, String addrStr, String city) {
		this.locType = locType;
		this.latitude = latitude;
		this.longitude = longitude;
		this.addrStr = addrStr;
		this.city = city;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getLocType() {
		return locType;
	}

	// null when there is no address
	public String getAddrStr() {
		return addrStr;
	}

	public String getCity() {
		return city;
	}
}
