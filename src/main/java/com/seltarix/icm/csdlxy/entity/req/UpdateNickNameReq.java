/*
 * Write-only request pairing MOBILE with NICKNAME, read only through reflection.
 */
package com.seltarix.icm.csdlxy.entity.req;

public class UpdateNickNameReq {

	private String MOBILE;
	private String NICKNAME;

	public void setMOBILE(String MOBILE) {
		this.MOBILE = MOBILE;
	}

	public void setNICKNAME(String NICKNAME) {
		this.NICKNAME = NICKNAME;
	}
}
