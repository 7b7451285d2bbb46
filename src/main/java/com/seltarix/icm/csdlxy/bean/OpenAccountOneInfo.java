/*
 * Holds one acodeId, which can be set but is not read by this class.
 */
package com.seltarix.icm.csdlxy.bean;

public class OpenAccountOneInfo {

	private String acodeId;

	public void setAcodeId(String acodeId) {
		this.acodeId = acodeId;
	}
}
