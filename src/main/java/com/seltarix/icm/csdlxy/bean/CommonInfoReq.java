/*
 * Pairs an EncryptRandomReq with a URL; it has setters only, and nothing here reads the values
 * back.
 */
package com.seltarix.icm.csdlxy.bean;

import com.seltarix.icm.csdlxy.entity.req.EncryptRandomReq;

public class CommonInfoReq {

	private EncryptRandomReq params;
	private String url;

	public void setParams(EncryptRandomReq params) {
		this.params = params;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
