/*
 * Write-only request with patchCode and versionCode, both strings, read back only through
 * reflection.
 */
package com.seltarix.icm.csdlxy.entity.req;

public class AppVersionReq {

	private String patchCode;
	private String versionCode;

	public void setPatchCode(String patchCode) {
		this.patchCode = patchCode;
	}

	public void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}
}
