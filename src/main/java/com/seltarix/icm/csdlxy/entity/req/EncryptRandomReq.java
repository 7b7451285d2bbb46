/*
 * Write-only request holding cardNo, cardSerialNo and cardRandom strings, read only through
 * reflection.
 */
package com.seltarix.icm.csdlxy.entity.req;

public class EncryptRandomReq {

	private String cardNo;
	private String cardSerialNo;
	private String cardRandom;

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public void setCardSerialNo(String cardSerialNo) {
		this.cardSerialNo = cardSerialNo;
	}

	public void setCardRandom(String cardRandom) {
		this.cardRandom = cardRandom;
	}
}
