/*
 * Response holding only RETCODE, filled through reflection and null if absent.
 */
package com.seltarix.icm.csdlxy.entity.resp;

public class BaseRsp {

	private String RETCODE;

	public String getRETCODE() {
		return RETCODE;
	}
}
