/*
 * Response holding only RETCODE, filled through reflection.
 */
package com.seltarix.icm.csdlxy.entity.resp;

public class ResetPwdRsp {

	private String RETCODE;

	public String getRETCODE() {
		return RETCODE;
	}
}
