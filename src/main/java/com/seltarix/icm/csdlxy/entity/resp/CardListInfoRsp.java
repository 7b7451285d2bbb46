/*
 * Card list response; MainFragment and MeFragment loop over RESLIST only after RETCODE equals
 * "AAAAAAA".
 */
package com.seltarix.icm.csdlxy.entity.resp;

import com.seltarix.icm.csdlxy.bean.CardInfo;
import java.util.List;

public class CardListInfoRsp {

	private List<CardInfo> RESLIST;
	private String RETCODE;

	public List<CardInfo> getRESLIST() {
		return RESLIST;
	}

	public String getRETCODE() {
		return RETCODE;
	}
}
