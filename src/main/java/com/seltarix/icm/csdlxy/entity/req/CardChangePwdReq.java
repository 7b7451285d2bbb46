/*
 * Write-only request with ACCTTYPE, ACCTVALUE, OLDPWD, NEWPWD and ORGID as strings; it has no
 * getters, so only reflection-based serialization reads them.
 */
package com.seltarix.icm.csdlxy.entity.req;

public class CardChangePwdReq {

	private String ACCTTYPE;
	private String ACCTVALUE;
	private String NEWPWD;
	private String OLDPWD;
	private String ORGID;

	public void setACCTTYPE(String ACCTTYPE) {
		this.ACCTTYPE = ACCTTYPE;
	}

	public void setACCTVALUE(String ACCTVALUE) {
		this.ACCTVALUE = ACCTVALUE;
	}

	public void setNEWPWD(String NEWPWD) {
		this.NEWPWD = NEWPWD;
	}

	public void setOLDPWD(String OLDPWD) {
		this.OLDPWD = OLDPWD;
	}

	public void setORGID(String ORGID) {
		this.ORGID = ORGID;
	}
}
