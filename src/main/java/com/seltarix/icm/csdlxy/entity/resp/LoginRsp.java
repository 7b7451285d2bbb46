/*
 * Read-only login result with 17 string fields and a getter for each. The values come only through
 * reflection, and any absent key reads as null. Every field is a String, including FAILEDNUM and
 * GETMAXFAILDNUM, so numeric use needs parsing.
 */
package com.seltarix.icm.csdlxy.entity.resp;

public class LoginRsp {

	private String ACCID;
	private String ACCOUNTCLS1;
	private String ACCOUNTCLS3;
	private String ACCOUNTOL;
	private String APPIDOF;
	private String APPIDOL;
	private String DEFAULTRESETPWD;
	private String FAILEDNUM;
	private String GETMAXFAILDNUM;
	private String ISPASS;
	private String LASTTESTNUM;
	private String MOBILE;
	private String OFFSTATE;
	private String ORGID;
	private String ORGNAME;
	private String RETCODE;
	/**
	 * This is the only lower-case field, so a name-based binder matches it only to a key spelled
	 * token in that case.
	 */
	private String token;

	public String getACCID() {
		return ACCID;
	}

	public String getACCOUNTCLS1() {
		return ACCOUNTCLS1;
	}

	public String getACCOUNTCLS3() {
		return ACCOUNTCLS3;
	}

	public String getACCOUNTOL() {
		return ACCOUNTOL;
	}

	public String getAPPIDOF() {
		return APPIDOF;
	}

	public String getAPPIDOL() {
		return APPIDOL;
	}

	public String getDEFAULTRESETPWD() {
		return DEFAULTRESETPWD;
	}

	public String getFAILEDNUM() {
		return FAILEDNUM;
	}

	public String getGETMAXFAILDNUM() {
		return GETMAXFAILDNUM;
	}

	public String getISPASS() {
		return ISPASS;
	}

	public String getLASTTESTNUM() {
		return LASTTESTNUM;
	}

	public String getMOBILE() {
		return MOBILE;
	}

	public String getOFFSTATE() {
		return OFFSTATE;
	}

	public String getORGID() {
		return ORGID;
	}

	public String getORGNAME() {
		return ORGNAME;
	}

	public String getRETCODE() {
		return RETCODE;
	}

	public String getToken() {
		return token;
	}
}
