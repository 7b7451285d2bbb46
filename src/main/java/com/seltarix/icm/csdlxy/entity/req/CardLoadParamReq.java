/*
 * Request with eight string fields that all have setters, but only ACCTTYPE and BANKNO have
 * getters, so only those two can be read back by app code before sending. The other six are read
 * only through reflection-based serialization, and every setter stores whatever it is given.
 */
package com.seltarix.icm.csdlxy.entity.req;

public class CardLoadParamReq {

	private String ACCTTYPE;
	private String BANKNO;
	private String ACCID;
	private String BANKACCTCERTNO;
	private String BANKACCTCERTTYPE;
	private String BANKACCTNAME;
	private String LOADTYPE;
	private String ORGID;

	public String getACCTTYPE() {
		return ACCTTYPE;
	}

	public void setACCTTYPE(String ACCTTYPE) {
		this.ACCTTYPE = ACCTTYPE;
	}

	public String getBANKNO() {
		return BANKNO;
	}

	public void setBANKNO(String BANKNO) {
		this.BANKNO = BANKNO;
	}

	public void setACCID(String ACCID) {
		this.ACCID = ACCID;
	}

	public void setBANKACCTCERTNO(String BANKACCTCERTNO) {
		this.BANKACCTCERTNO = BANKACCTCERTNO;
	}

	public void setBANKACCTCERTTYPE(String BANKACCTCERTTYPE) {
		this.BANKACCTCERTTYPE = BANKACCTCERTTYPE;
	}

	public void setBANKACCTNAME(String BANKACCTNAME) {
		this.BANKACCTNAME = BANKACCTNAME;
	}

	public void setLOADTYPE(String LOADTYPE) {
		this.LOADTYPE = LOADTYPE;
	}

	public void setORGID(String ORGID) {
		this.ORGID = ORGID;
	}
}
