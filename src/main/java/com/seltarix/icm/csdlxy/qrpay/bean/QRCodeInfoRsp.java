/*
 * Gson bean for the scan-recognition response; keys equal the JSON names, and QRTYPE is a string,
 * so compare it with "1", "2" or "3".
 */
package com.seltarix.icm.csdlxy.qrpay.bean;

/**
 * 扫码识别应答：QRTYPE 1-商户收款码，2-个人收款码，3-水控设备码
 */
public class QRCodeInfoRsp {

    private String RETCODE;
    private String QRTYPE;
    private MercQRData MERCHANT;
    private PersonQRData PERSON;
    private String STATIONNO;

    public String getRETCODE() {
        return RETCODE;
    }

    public String getQRTYPE() {
        return QRTYPE;
    }

    public MercQRData getMERCHANT() {
        return MERCHANT;
    }

    public PersonQRData getPERSON() {
        return PERSON;
    }

    public String getSTATIONNO() {
        return STATIONNO;
    }
}
