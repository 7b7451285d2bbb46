/*
 * Serializable user record that UserInfoActivity reads back from SharedPreferencesUtil under
 * "login"/"UserInfo" to show NICKNAME, ACCNAME and the photo built from PHOTOPATH. All 27 fields
 * have setters, but only seven have getters: ACCCODE, ACCID, ACCNAME, ACCOUNTCLS1, NICKNAME, ORGID
 * and PHOTOPATH. The rest can be written but not read through this class.
 */
package com.seltarix.icm.csdlxy.bean;

import java.io.Serializable;

public class UserInfo implements Serializable {

	/**
	 * Fixed at 1L; Java serialization rejects a stream written under a different id.
	 */
	private static final long serialVersionUID = 1L;

	private String ACCCODE;
	private String ACCID;
	/**
	 * Shown as the user's name on the profile screen.
	 */
	private String ACCNAME;
	private String ACCOUNTCLS1;
	/**
	 * Shown as the nickname on the profile screen, which re-reads it on each resume.
	 */
	private String NICKNAME;
	private String ORGID;
	private String ACCOUNTCLS3;
	private String ACCOUNTOL;
	private String ACCSTATE;
	private String APPVERSIONFILE;
	private String BANKACCOUNT;
	private String BANKIDCARD;
	private String BANKNAME;
	private String CERTNO;
	private String CERTTYPEID;
	private String CERTTYPENAME;
	private String FILELENGTH;
	private String FILENAME;
	private String INFONUM;
	/**
	 * Written here, but the profile screen shows HBApplication.getMOBILENO() instead of this
	 * value.
	 */
	private String MOBILE;
	private String NEWAPPNUM;
	/**
	 * Appended to HBApplication.URL + "/attachment/" to load the profile photo, so "p.jpg" gives
	 * URL + "/attachment/p.jpg".
	 */
	private String PHOTOPATH;
	private String SEX;
	private String SIGNSTATE;
	private String UPCERTNO;
	private String UPCERTTYPEID;
	private String VERSIONNAME;

	public String getACCCODE() {
		return ACCCODE;
	}

	public String getACCID() {
		return ACCID;
	}

	public String getACCNAME() {
		return ACCNAME;
	}

	public String getACCOUNTCLS1() {
		return ACCOUNTCLS1;
	}

	public String getNICKNAME() {
		return NICKNAME;
	}

	public String getORGID() {
		return ORGID;
	}

	public String getPHOTOPATH() {
		return PHOTOPATH;
	}

	public void setACCCODE(String ACCCODE) {
		this.ACCCODE = ACCCODE;
	}

	public void setACCID(String ACCID) {
		this.ACCID = ACCID;
	}

	public void setACCNAME(String ACCNAME) {
		this.ACCNAME = ACCNAME;
	}

	public void setACCOUNTCLS1(String ACCOUNTCLS1) {
		this.ACCOUNTCLS1 = ACCOUNTCLS1;
	}

	public void setACCOUNTCLS3(String ACCOUNTCLS3) {
		this.ACCOUNTCLS3 = ACCOUNTCLS3;
	}

	public void setACCOUNTOL(String ACCOUNTOL) {
		this.ACCOUNTOL = ACCOUNTOL;
	}

	public void setACCSTATE(String ACCSTATE) {
		this.ACCSTATE = ACCSTATE;
	}

	public void setAPPVERSIONFILE(String APPVERSIONFILE) {
		this.APPVERSIONFILE = APPVERSIONFILE;
	}

	public void setBANKACCOUNT(String BANKACCOUNT) {
		this.BANKACCOUNT = BANKACCOUNT;
	}

	public void setBANKIDCARD(String BANKIDCARD) {
		this.BANKIDCARD = BANKIDCARD;
	}

	public void setBANKNAME(String BANKNAME) {
		this.BANKNAME = BANKNAME;
	}

	public void setCERTNO(String CERTNO) {
		this.CERTNO = CERTNO;
	}

	public void setCERTTYPEID(String CERTTYPEID) {
		this.CERTTYPEID = CERTTYPEID;
	}

	public void setCERTTYPENAME(String CERTTYPENAME) {
		this.CERTTYPENAME = CERTTYPENAME;
	}

	public void setFILELENGTH(String FILELENGTH) {
		this.FILELENGTH = FILELENGTH;
	}

	public void setFILENAME(String FILENAME) {
		this.FILENAME = FILENAME;
	}

	public void setINFONUM(String INFONUM) {
		this.INFONUM = INFONUM;
	}

	public void setMOBILE(String MOBILE) {
		this.MOBILE = MOBILE;
	}

	public void setNEWAPPNUM(String NEWAPPNUM) {
		this.NEWAPPNUM = NEWAPPNUM;
	}

	public void setNICKNAME(String NICKNAME) {
		this.NICKNAME = NICKNAME;
	}

	public void setORGID(String ORGID) {
		this.ORGID = ORGID;
	}

	public void setPHOTOPATH(String PHOTOPATH) {
		this.PHOTOPATH = PHOTOPATH;
	}

	public void setSEX(String SEX) {
		this.SEX = SEX;
	}

	public void setSIGNSTATE(String SIGNSTATE) {
		this.SIGNSTATE = SIGNSTATE;
	}

	public void setUPCERTNO(String UPCERTNO) {
		this.UPCERTNO = UPCERTNO;
	}

	public void setUPCERTTYPEID(String UPCERTTYPEID) {
		this.UPCERTTYPEID = UPCERTTYPEID;
	}

	public void setVERSIONNAME(String VERSIONNAME) {
		this.VERSIONNAME = VERSIONNAME;
	}
}
