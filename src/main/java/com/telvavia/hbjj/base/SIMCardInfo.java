/*
 * Looks up the TelephonyManager once at construction and reads its line-one number on request.
 */
package com.telvavia.hbjj.base;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * The phone number of this device's SIM card.
 */
public class SIMCardInfo {

	private TelephonyManager telephonyManager;

	public SIMCardInfo(Context context) {
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * Null when the SIM does not hold it or the app may not read it.
	 */
	public String getNativePhoneNumber() {
		try {
			// Without the phone permission this throws SecurityException, which is turned into
			// null below.
			return telephonyManager.getLine1Number();
		} catch (SecurityException e) {
			return null;
		}
	}

}
