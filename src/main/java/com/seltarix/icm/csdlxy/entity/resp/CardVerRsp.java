/*
 * Read-only response with ACCID, RETCODE and WEBSTATUS strings, filled only through reflection.
 */
package com.seltarix.icm.csdlxy.entity.resp;

public class CardVerRsp {

	private String ACCID;
	private String RETCODE;
	private String WEBSTATUS;

	public String getACCID() {
		return ACCID;
	}

	public String getRETCODE() {
		return RETCODE;
	}

	public String getWEBSTATUS() {
		return WEBSTATUS;
	}
}
