/*
 * Write-only request with LANGUAGE and REFRESHDATE strings, read only through reflection.
 */
package com.seltarix.icm.csdlxy.entity.req;

public class ErrorCodeInfoReq {

	private String LANGUAGE;
	private String REFRESHDATE;

	public void setLANGUAGE(String LANGUAGE) {
		this.LANGUAGE = LANGUAGE;
	}

	public void setREFRESHDATE(String REFRESHDATE) {
		this.REFRESHDATE = REFRESHDATE;
	}
}
