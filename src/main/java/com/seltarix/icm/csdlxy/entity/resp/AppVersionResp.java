/*
 * Read-only response with installType, remark, rsCode and url, filled only through reflection; any
 * absent key reads as null.
 */
package com.seltarix.icm.csdlxy.entity.resp;

public class AppVersionResp {

	private String installType;
	private String remark;
	private String rsCode;
	private String url;

	public String getInstallType() {
		return installType;
	}

	public String getRemark() {
		return remark;
	}

	public String getRsCode() {
		return rsCode;
	}

	public String getUrl() {
		return url;
	}
}
