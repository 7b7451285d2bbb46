/*
 * Serializable card record holding account and card type codes, balance, card number and state,
 * consumption limits, sign state, a nested list of cards, and payment and QR order fields. Amounts
 * such as CARDBALANCE, payMoney and saleMoney are strings, so no arithmetic or rounding happens
 * here. Of its 36 fields, 15 have only a getter, 11 have both accessors and 10 have only a setter,
 * so getter-only values cannot be set through this class's methods. CardChoiceListViewAdapter
 * reads CARDNNAME, CARDMEDIA and CARDNO to label its rows.
 */
package com.seltarix.icm.csdlxy.bean;

import java.io.Serializable;
import java.util.List;

public class CardInfo implements Serializable {

	/**
	 * Fixed at 1L; Java serialization rejects a stream written under a different id.
	 */
	private static final long serialVersionUID = 1L;

	private String ACCOUNTTYPE;
	private String ACCTOLTYPE;
	private String ACCTTYPE;
	private String CARDBALANCE;
	private String CARDBANKACCOUNT;
	private String CARDMEDIA;
	/**
	 * Shown as the card's name in the card choice list; when empty, CARDMEDIA is shown in its
	 * place.
	 */
	private String CARDNNAME;
	/**
	 * Shown in full-width parentheses after the name in the card choice list.
	 */
	private String CARDNO;
	private String CARDSERIALNO;
	private String CARDSTATE;
	private String CARDTYPE;
	private String CERTNO;
	private String CONSUMELIMITNOPWD;
	private String CONSUMELIMITONCE;
	private String CONSUMESUMLIMIT;
	private String CUSTOMERNAME;
	private String ISREALCARD;
	private String LOADTYPE;
	private String SIGNSTATE;
	private String VALID;
	/**
	 * A primitive, so it reads false when never filled; flag and qrSweptOrder behave the same.
	 */
	private boolean HCETERMINATEBYUE;
	/**
	 * Cards nested in this one; with no setter, it stays null unless filled by means other than
	 * this class's methods.
	 */
	private List<CardInfo> list;
	private int back_img;
	private int icon;
	private boolean flag;
	private String payMoney;
	private String payStatus;
	private String payType;
	private String saleMoney;
	private String merchantNo;
	private String payChanel;
	private String qrCode;
	private boolean qrSweptOrder;
	private String qrSweptTranNo;
	private String receiveAccCode;
	private String remarks;

	public String getACCOUNTTYPE() {
		return ACCOUNTTYPE;
	}

	public String getACCTOLTYPE() {
		return ACCTOLTYPE;
	}

	public String getACCTTYPE() {
		return ACCTTYPE;
	}

	public String getCARDBALANCE() {
		return CARDBALANCE;
	}

	public String getCARDBANKACCOUNT() {
		return CARDBANKACCOUNT;
	}

	public void setCARDBANKACCOUNT(String CARDBANKACCOUNT) {
		this.CARDBANKACCOUNT = CARDBANKACCOUNT;
	}

	public String getCARDMEDIA() {
		return CARDMEDIA;
	}

	public String getCARDNNAME() {
		return CARDNNAME;
	}

	public void setCARDNNAME(String CARDNNAME) {
		this.CARDNNAME = CARDNNAME;
	}

	public String getCARDNO() {
		return CARDNO;
	}

	public String getCARDSERIALNO() {
		return CARDSERIALNO;
	}

	public String getCARDSTATE() {
		return CARDSTATE;
	}

	public String getCARDTYPE() {
		return CARDTYPE;
	}

	public void setCARDTYPE(String CARDTYPE) {
		this.CARDTYPE = CARDTYPE;
	}

	public String getCERTNO() {
		return CERTNO;
	}

	public String getCONSUMELIMITNOPWD() {
		return CONSUMELIMITNOPWD;
	}

	public void setCONSUMELIMITNOPWD(String CONSUMELIMITNOPWD) {
		this.CONSUMELIMITNOPWD = CONSUMELIMITNOPWD;
	}

	public String getCONSUMELIMITONCE() {
		return CONSUMELIMITONCE;
	}

	public void setCONSUMELIMITONCE(String CONSUMELIMITONCE) {
		this.CONSUMELIMITONCE = CONSUMELIMITONCE;
	}

	public String getCONSUMESUMLIMIT() {
		return CONSUMESUMLIMIT;
	}

	public void setCONSUMESUMLIMIT(String CONSUMESUMLIMIT) {
		this.CONSUMESUMLIMIT = CONSUMESUMLIMIT;
	}

	public String getCUSTOMERNAME() {
		return CUSTOMERNAME;
	}

	public String getISREALCARD() {
		return ISREALCARD;
	}

	public String getLOADTYPE() {
		return LOADTYPE;
	}

	public void setLOADTYPE(String LOADTYPE) {
		this.LOADTYPE = LOADTYPE;
	}

	public String getSIGNSTATE() {
		return SIGNSTATE;
	}

	public String getVALID() {
		return VALID;
	}

	public boolean isHCETERMINATEBYUE() {
		return HCETERMINATEBYUE;
	}

	public List<CardInfo> getList() {
		return list;
	}

	public void setBack_img(int back_img) {
		this.back_img = back_img;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	public String getPayMoney() {
		return payMoney;
	}

	public void setPayMoney(String payMoney) {
		this.payMoney = payMoney;
	}

	public String getPayStatus() {
		return payStatus;
	}

	public void setPayStatus(String payStatus) {
		this.payStatus = payStatus;
	}

	public String getPayType() {
		return payType;
	}

	public void setPayType(String payType) {
		this.payType = payType;
	}

	public String getSaleMoney() {
		return saleMoney;
	}

	public void setSaleMoney(String saleMoney) {
		this.saleMoney = saleMoney;
	}

	public void setMerchantNo(String merchantNo) {
		this.merchantNo = merchantNo;
	}

	public void setPayChanel(String payChanel) {
		this.payChanel = payChanel;
	}

	public void setQrCode(String qrCode) {
		this.qrCode = qrCode;
	}

	public void setQrSweptOrder(boolean qrSweptOrder) {
		this.qrSweptOrder = qrSweptOrder;
	}

	public void setQrSweptTranNo(String qrSweptTranNo) {
		this.qrSweptTranNo = qrSweptTranNo;
	}

	public void setReceiveAccCode(String receiveAccCode) {
		this.receiveAccCode = receiveAccCode;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}
}
