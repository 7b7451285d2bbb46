/*
 * Request bean with five string fields and setters only; nothing here reads them back, so the
 * values leave only through reflection-based serialization.
 */
package com.seltarix.icm.csdlxy.entity.req;

public class AccInfoReq {

	private String ACCID;
	private String INFOID;
	private String ORGID;
	private String STARTDATE;
	private String VERSIONID;

	public void setACCID(String ACCID) {
		this.ACCID = ACCID;
	}

	public void setINFOID(String INFOID) {
		this.INFOID = INFOID;
	}

	public void setORGID(String ORGID) {
		this.ORGID = ORGID;
	}

	public void setSTARTDATE(String STARTDATE) {
		this.STARTDATE = STARTDATE;
	}

	public void setVERSIONID(String VERSIONID) {
		this.VERSIONID = VERSIONID;
	}
}
