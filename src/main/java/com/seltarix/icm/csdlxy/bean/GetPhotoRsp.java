/*
 * Response holder for IMGHEX text and RETCODE, both read-only.
 */
package com.seltarix.icm.csdlxy.bean;

public class GetPhotoRsp {

	private String IMGHEX;
	private String RETCODE;

	public String getIMGHEX() {
		return IMGHEX;
	}

	public String getRETCODE() {
		return RETCODE;
	}
}
