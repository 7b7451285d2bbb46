/*
 * Response pairing a RESLIST of QCRuleInfo entries with RETCODE, filled only through reflection.
 */
package com.seltarix.icm.csdlxy.entity.resp;

import com.seltarix.icm.csdlxy.bean.QCRuleInfo;
import java.util.List;

public class QCRuleQueryRsp {

	private List<QCRuleInfo> RESLIST;
	private String RETCODE;

	public List<QCRuleInfo> getRESLIST() {
		return RESLIST;
	}

	public String getRETCODE() {
		return RETCODE;
	}
}
