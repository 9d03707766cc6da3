/*
 * Stand-in for the Baidu location SDK's options (com.baidu.location.LocationClientOption).
 * The stand-in LocationClient uses the scan span, whether to use GPS and whether to look up the address;
 * product name, coordinate type and mode are kept only so the callers compile.
 */
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode {
		Battery_Saving
	}

	boolean openGps;
	int scanSpan;
	boolean isNeedAddress;

	public LocationClientOption() {
	}

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setProdName(String prodName) {
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	/**
	 * Ignored, so fixes keep Android's coordinates, whereas the Baidu SDK converts them to this
	 * type.
	 */
	public void setCoorType(String coorType) {
	}

	public void setLocationMode(LocationMode mode) {
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
		this.isNeedAddress = isNeedAddress;
	}
}
