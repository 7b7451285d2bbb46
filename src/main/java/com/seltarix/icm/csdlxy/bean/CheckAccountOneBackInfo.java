/*
 * Holds a result and rsCode pair, with getters only and no setters.
 */
package com.seltarix.icm.csdlxy.bean;

public class CheckAccountOneBackInfo {

	private String result;
	private String rsCode;

	public String getResult() {
		return result;
	}

	public String getRsCode() {
		return rsCode;
	}
}
