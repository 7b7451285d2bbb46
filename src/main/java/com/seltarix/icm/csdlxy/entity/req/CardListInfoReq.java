/*
 * Card list query that Gson turns into JSON in MainFragment and MeFragment; QUERYHCEPARAM is a
 * primitive, so it is false unless set.
 */
package com.seltarix.icm.csdlxy.entity.req;

public class CardListInfoReq {

	private String ACCID;
	private String ORGID;
	private boolean QUERYHCEPARAM;

	public void setACCID(String ACCID) {
		this.ACCID = ACCID;
	}

	public void setORGID(String ORGID) {
		this.ORGID = ORGID;
	}

	public void setQUERYHCEPARAM(boolean QUERYHCEPARAM) {
		this.QUERYHCEPARAM = QUERYHCEPARAM;
	}
}
