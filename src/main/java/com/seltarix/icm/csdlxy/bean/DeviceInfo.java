/*
 * Serializable device entry with ADDRESS and ISDEFAULT, getters only; ISDEFAULT reads false when
 * unset.
 */
package com.seltarix.icm.csdlxy.bean;

import java.io.Serializable;

public class DeviceInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String ADDRESS;
	private boolean ISDEFAULT;

	public String getADDRESS() {
		return ADDRESS;
	}

	public boolean isISDEFAULT() {
		return ISDEFAULT;
	}
}
