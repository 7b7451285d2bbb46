/*
 * One trade row with ten string fields and getters only, filled through reflection and listed in
 * TradeQueryRsp.RESLIST. TRAMOUNT, TRAMOUNTORI, TRDATE and ENTERDATE stay as received text, so any
 * arithmetic or formatting needs parsing first.
 */
package com.seltarix.icm.csdlxy.entity.resp;

public class TradeInfoRsp {

	private String CARDNO;
	private String ENTERDATE;
	private String MERCHANTNAME;
	private String OPCUSTNAME;
	private String TERMNAME;
	private String TRAMOUNT;
	private String TRAMOUNTORI;
	private String TRDATE;
	private String TRREMARK;
	private String TRTYPE;

	public String getCARDNO() {
		return CARDNO;
	}

	public String getENTERDATE() {
		return ENTERDATE;
	}

	public String getMERCHANTNAME() {
		return MERCHANTNAME;
	}

	public String getOPCUSTNAME() {
		return OPCUSTNAME;
	}

	public String getTERMNAME() {
		return TERMNAME;
	}

	public String getTRAMOUNT() {
		return TRAMOUNT;
	}

	public String getTRAMOUNTORI() {
		return TRAMOUNTORI;
	}

	public String getTRDATE() {
		return TRDATE;
	}

	public String getTRREMARK() {
		return TRREMARK;
	}

	public String getTRTYPE() {
		return TRTYPE;
	}
}
