/*
 * Read-only account record with 25 string fields and a getter for each. No constructor or setter
 * assigns them, so the values arrive only through reflection, and any key missing from the
 * response reads as null. Every field, RETCODE included, is a String, so numeric values need
 * parsing and a null check before use.
 */
package com.seltarix.icm.csdlxy.entity.resp;

public class AccInfoRsp {

	private String ACCCODE;
	private String ACCID;
	private String ACCNAME;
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
	private String MOBILE;
	private String NEWAPPNUM;
	private String NICKNAME;
	private String ORGID;
	private String PHOTOPATH;
	/**
	 * The result code comes in the same object as the account fields, so one instance carries both
	 * the outcome and the record.
	 */
	private String RETCODE;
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

	public String getACCSTATE() {
		return ACCSTATE;
	}

	public String getAPPVERSIONFILE() {
		return APPVERSIONFILE;
	}

	public String getBANKACCOUNT() {
		return BANKACCOUNT;
	}

	public String getBANKIDCARD() {
		return BANKIDCARD;
	}

	public String getBANKNAME() {
		return BANKNAME;
	}

	public String getCERTNO() {
		return CERTNO;
	}

	public String getCERTTYPEID() {
		return CERTTYPEID;
	}

	public String getCERTTYPENAME() {
		return CERTTYPENAME;
	}

	public String getFILELENGTH() {
		return FILELENGTH;
	}

	public String getFILENAME() {
		return FILENAME;
	}

	public String getINFONUM() {
		return INFONUM;
	}

	public String getMOBILE() {
		return MOBILE;
	}

	public String getNEWAPPNUM() {
		return NEWAPPNUM;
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

	public String getRETCODE() {
		return RETCODE;
	}

	public String getSEX() {
		return SEX;
	}

	public String getSIGNSTATE() {
		return SIGNSTATE;
	}

	public String getUPCERTNO() {
		return UPCERTNO;
	}

	public String getUPCERTTYPEID() {
		return UPCERTTYPEID;
	}

	public String getVERSIONNAME() {
		return VERSIONNAME;
	}
}
