/*
 * Write-only trade query with seven string fields; CURRENTPAGENO and PAGESIZE are strings as well,
 * so numbers must be turned into text before they are set.
 */
package com.seltarix.icm.csdlxy.entity.req;

public class TradeInfoReq {

	private String ACCID;
	private String ACCTTYPE;
	private String CARDNO;
	private String CURRENTPAGENO;
	private String ORGID;
	private String PAGESIZE;
	private String TRCATE;

	public void setACCID(String ACCID) {
		this.ACCID = ACCID;
	}

	public void setACCTTYPE(String ACCTTYPE) {
		this.ACCTTYPE = ACCTTYPE;
	}

	public void setCARDNO(String CARDNO) {
		this.CARDNO = CARDNO;
	}

	public void setCURRENTPAGENO(String CURRENTPAGENO) {
		this.CURRENTPAGENO = CURRENTPAGENO;
	}

	public void setORGID(String ORGID) {
		this.ORGID = ORGID;
	}

	public void setPAGESIZE(String PAGESIZE) {
		this.PAGESIZE = PAGESIZE;
	}

	public void setTRCATE(String TRCATE) {
		this.TRCATE = TRCATE;
	}
}
