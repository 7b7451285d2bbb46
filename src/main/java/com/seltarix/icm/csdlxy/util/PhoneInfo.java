/*
 * Reads device and app facts through the application context: the app label and version name, a
 * device identifier that falls back from the telephony ID to the secure Android ID, and the Wi-Fi
 * MAC address.
 */
package com.seltarix.icm.csdlxy.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * 设备信息
 */
public class PhoneInfo {

	private Context context;

	public PhoneInfo(Context context) {
		// Keeping the application context means a PhoneInfo does not hold on to an activity.
		this.context = context.getApplicationContext();
	}

	public String getAPPName() {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	public String getAPPVersion() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	@SuppressLint({"MissingPermission", "HardwareIds"})
	public String getDeviceId() {
		String id = null;
		try {
			id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception e) {
			// 新系统不再给出 IMEI
		}
		// A null telephony ID, or an exception such as a missing permission, falls back to
		// Settings.Secure.ANDROID_ID.
		if (id == null) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return id;
	}

	@SuppressLint("HardwareIds")
	public String getMACAddress() {
		try {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			return wifi.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			// Any failure while reading Wi-Fi info returns this fixed address text instead of
			// throwing.
			return "02:00:00:00:00:00";
		}
	}
}
