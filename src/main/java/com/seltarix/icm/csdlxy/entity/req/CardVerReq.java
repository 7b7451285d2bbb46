/*
 * Write-only request with seven string fields. ACCNAME through IDCARD are upper case while mobile
 * and token are lower case, and a name-based binder uses each name exactly as written.
 */
package com.seltarix.icm.csdlxy.entity.req;

public class CardVerReq {

	private String ACCNAME;
	private String ALLOWINIT;
	private String CARDNO;
	private String CONSUMEPWD;
	private String IDCARD;
	private String mobile;
	private String token;

	public void setACCNAME(String ACCNAME) {
		this.ACCNAME = ACCNAME;
	}

	public void setALLOWINIT(String ALLOWINIT) {
		this.ALLOWINIT = ALLOWINIT;
	}

	public void setCARDNO(String CARDNO) {
		this.CARDNO = CARDNO;
	}

	public void setCONSUMEPWD(String CONSUMEPWD) {
		this.CONSUMEPWD = CONSUMEPWD;
	}

	public void setIDCARD(String IDCARD) {
		this.IDCARD = IDCARD;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
