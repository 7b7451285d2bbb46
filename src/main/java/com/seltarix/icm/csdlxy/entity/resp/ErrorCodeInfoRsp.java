/*
 * Response with a String-to-String HashMap in RESLIST plus REFRESHDATE and RETCODE, filled only
 * through reflection.
 */
package com.seltarix.icm.csdlxy.entity.resp;

import java.util.HashMap;

public class ErrorCodeInfoRsp {

	private String REFRESHDATE;
	private HashMap<String, String> RESLIST;
	private String RETCODE;

	public String getREFRESHDATE() {
		return REFRESHDATE;
	}

	public HashMap<String, String> getRESLIST() {
		return RESLIST;
	}

	public String getRETCODE() {
		return RETCODE;
	}
}
