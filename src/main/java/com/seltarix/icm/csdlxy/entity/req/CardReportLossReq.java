/*
 * Write-only request with CARDNO, ORGID and PASSWORD strings, read back only through reflection.
 */
package com.seltarix.icm.csdlxy.entity.req;

public class CardReportLossReq {

	private String CARDNO;
	private String ORGID;
	private String PASSWORD;

	public void setCARDNO(String CARDNO) {
		this.CARDNO = CARDNO;
	}

	public void setORGID(String ORGID) {
		this.ORGID = ORGID;
	}

	public void setPASSWORD(String PASSWORD) {
		this.PASSWORD = PASSWORD;
	}
}
