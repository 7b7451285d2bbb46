/*
 * Write-only request holder; STATIONNO and stationNo are separate fields with separate setters, so
 * setting one leaves the other null.
 */
package com.seltarix.icm.csdlxy.bean;

public class WaterControlInfoReq {

	private String ORGID;
	private String STATIONNO;
	private String stationNo;
	private String USERID;

	public void setORGID(String ORGID) {
		this.ORGID = ORGID;
	}

	public void setSTATIONNO(String STATIONNO) {
		this.STATIONNO = STATIONNO;
	}

	public void setStationNo(String stationNo) {
		this.stationNo = stationNo;
	}

	public void setUSERID(String USERID) {
		this.USERID = USERID;
	}
}
