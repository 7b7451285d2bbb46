/*
 * Serializable rule entry: AgreementChoiceListViewAdapter shows LOADTYPENAME, and it compares and
 * reports LOADTYPE.
 */
package com.seltarix.icm.csdlxy.bean;

import java.io.Serializable;

public class QCRuleInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String LOADTYPE;
	private String LOADTYPENAME;

	public String getLOADTYPE() {
		return LOADTYPE;
	}

	public String getLOADTYPENAME() {
		return LOADTYPENAME;
	}
}
