/*
 * Request bean for the three LIMIT fields together with ACCTTYPE, CARDNO and ORGID. Unlike most
 * request beans here, every field has both a getter and a setter, so code can read values back
 * before sending. All six are strings, so limits travel as text and any arithmetic needs parsing
 * first.
 */
package com.seltarix.icm.csdlxy.entity.req;

public class CardChgConsumeReq {

	private String ACCTTYPE;
	private String CARDNO;
	private String LIMITONCE;
	private String LIMITONCENOPWD;
	private String LIMITTODAY;
	private String ORGID;

	public String getACCTTYPE() {
		return ACCTTYPE;
	}

	public void setACCTTYPE(String ACCTTYPE) {
		this.ACCTTYPE = ACCTTYPE;
	}

	public String getCARDNO() {
		return CARDNO;
	}

	public String getLIMITONCE() {
		return LIMITONCE;
	}

	public String getLIMITONCENOPWD() {
		return LIMITONCENOPWD;
	}

	public String getLIMITTODAY() {
		return LIMITTODAY;
	}

	public String getORGID() {
		return ORGID;
	}

	public void setCARDNO(String CARDNO) {
		this.CARDNO = CARDNO;
	}

	public void setLIMITONCE(String LIMITONCE) {
		this.LIMITONCE = LIMITONCE;
	}

	public void setLIMITONCENOPWD(String LIMITONCENOPWD) {
		this.LIMITONCENOPWD = LIMITONCENOPWD;
	}

	public void setLIMITTODAY(String LIMITTODAY) {
		this.LIMITTODAY = LIMITTODAY;
	}

	public void setORGID(String ORGID) {
		this.ORGID = ORGID;
	}
}
