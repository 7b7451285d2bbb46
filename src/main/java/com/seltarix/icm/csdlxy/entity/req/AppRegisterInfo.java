/*
 * Write-only bean holding appName, appVersion, imei and macAddress as strings; it has no getters,
 * so the values are read only through reflection.
 */
package com.seltarix.icm.csdlxy.entity.req;

public class AppRegisterInfo {

	private String appName;
	private String appVersion;
	private String imei;
	private String macAddress;

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}
}
