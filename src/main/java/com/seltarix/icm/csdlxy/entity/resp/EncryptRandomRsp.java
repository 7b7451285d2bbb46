/*
 * Response with enCardRandom and a nested RspHeadInfo held in rspnInfo.
 */
package com.seltarix.icm.csdlxy.entity.resp;

public class EncryptRandomRsp {

	private String enCardRandom;
	private RspHeadInfo rspnInfo;

	public String getEnCardRandom() {
		return enCardRandom;
	}

	public RspHeadInfo getRspnInfo() {
		return rspnInfo;
	}
}
