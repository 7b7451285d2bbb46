/*
 * Write-only login request with eight strings. It mixes lower-case names (appName, imei, libID,
 * macAddress) with upper-case ones (LGNPWD, LGNTYPE, LGNVALUE, ORGID), and a name-based binder
 * keeps each name exactly as written, so renaming a field changes its key.
 */
package com.seltarix.icm.csdlxy.entity.req;

public class LoginReq {

	private String appName;
	private String imei;
	private String LGNPWD;
	private String LGNTYPE;
	private String LGNVALUE;
	private String libID;
	private String macAddress;
	private String ORGID;

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public void setLGNPWD(String LGNPWD) {
		this.LGNPWD = LGNPWD;
	}

	public void setLGNTYPE(String LGNTYPE) {
		this.LGNTYPE = LGNTYPE;
	}

	public void setLGNVALUE(String LGNVALUE) {
		this.LGNVALUE = LGNVALUE;
	}

	public void setLibID(String libID) {
		this.libID = libID;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public void setORGID(String ORGID) {
		this.ORGID = ORGID;
	}
}
