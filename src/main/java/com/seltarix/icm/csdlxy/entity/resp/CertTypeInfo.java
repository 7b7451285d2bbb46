/*
 * Serializable pair of CERTYPEID and CERTYPENAME with a fixed serialVersionUID of 1L. toString
 * returns the name, so ArrayAdapter-based lists such as ArrayWheelNewAdapter show it.
 */
package com.seltarix.icm.csdlxy.entity.resp;

import java.io.Serializable;

public class CertTypeInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String CERTYPEID;
	private String CERTYPENAME;

	public String getCERTYPEID() {
		return CERTYPEID;
	}

	public void setCERTYPEID(String CERTYPEID) {
		this.CERTYPEID = CERTYPEID;
	}

	public String getCERTYPENAME() {
		return CERTYPENAME;
	}

	public void setCERTYPENAME(String CERTYPENAME) {
		this.CERTYPENAME = CERTYPENAME;
	}

	@Override
	public String toString() {
		return CERTYPENAME;
	}
}
