/*
 * Response head with a single string code, nested in EncryptRandomRsp as rspnInfo.
 */
package com.seltarix.icm.csdlxy.entity.resp;

public class RspHeadInfo {

	private String code;

	public String getCode() {
		return code;
	}
}
