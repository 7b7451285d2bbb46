/*
 * Response listing CertTypeInfo entries in RESLIST with RETCODE, filled only through reflection.
 */
package com.seltarix.icm.csdlxy.entity.resp;

import java.util.List;

public class CertTypeRsp {

	private List<CertTypeInfo> RESLIST;
	private String RETCODE;

	public List<CertTypeInfo> getRESLIST() {
		return RESLIST;
	}

	public String getRETCODE() {
		return RETCODE;
	}
}
