/*
 * Gson bean for a payment or transfer response; keys match the uppercase JSON names. Compare
 * PAYSTATUS with the exact strings success or waitting, spelled as shown.
 */
package com.seltarix.icm.csdlxy.qrpay.bean;

/**
 * 二维码支付（向商户付款、转账）应答；PAYSTATUS 为 success 或 waitting，金额单位：分
 */
public class QRPayRsp {

    private String RETCODE;
    private String PAYSTATUS;
    private String PAYTYPE;
    /**
     * SALEMONEY is a fen string.
     */
    private String SALEMONEY;
    private String TRADNO;

    public String getRETCODE() {
        return RETCODE;
    }

    public String getPAYSTATUS() {
        return PAYSTATUS;
    }

    public String getPAYTYPE() {
        return PAYTYPE;
    }

    public String getSALEMONEY() {
        return SALEMONEY;
    }

    public String getTRADNO() {
        return TRADNO;
    }
}
