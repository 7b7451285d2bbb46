/*
 * Read-only response holder carrying RETCODE alongside resultCode and resultMsg, plus FEEAMT,
 * FEEUNIT and POSNAME as strings; unset fields read as null.
 */
package com.seltarix.icm.csdlxy.bean;

public class WaterControlInfoRsp {

	private String FEEAMT;
	private String FEEUNIT;
	private String POSNAME;
	private String RETCODE;
	private String resultCode;
	private String resultMsg;

	public String getFEEAMT() {
		return FEEAMT;
	}

	public String getFEEUNIT() {
		return FEEUNIT;
	}

	public String getPOSNAME() {
		return POSNAME;
	}

	public String getRETCODE() {
		return RETCODE;
	}

	public String getResultCode() {
		return resultCode;
	}

	public String getResultMsg() {
		return resultMsg;
	}
}
