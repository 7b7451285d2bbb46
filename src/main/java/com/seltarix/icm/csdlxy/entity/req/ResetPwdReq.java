/*
 * Write-only request pairing MOBILE with NEWPWD, read only through reflection.
 */
package com.seltarix.icm.csdlxy.entity.req;

public class ResetPwdReq {

	private String MOBILE;
	private String NEWPWD;

	public void setMOBILE(String MOBILE) {
		this.MOBILE = MOBILE;
	}

	public void setNEWPWD(String NEWPWD) {
		this.NEWPWD = NEWPWD;
	}
}
