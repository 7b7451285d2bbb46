/*
 * Response pairing a RESLIST of TradeInfoRsp rows with RETCODE, filled through reflection.
 */
package com.seltarix.icm.csdlxy.entity.resp;

import java.util.List;

public class TradeQueryRsp {

	private List<TradeInfoRsp> RESLIST;
	private String RETCODE;

	public List<TradeInfoRsp> getRESLIST() {
		return RESLIST;
	}

	public String getRETCODE() {
		return RETCODE;
	}
}
