/*
 * Personal payee QR details filled by Gson from PERSON in QRCodeInfoRsp; only rawData has a
 * setter, so deserialization sets the rest.
 */
package com.seltarix.icm.csdlxy.qrpay.bean;

import java.io.Serializable;

/**
 * 个人收款码信息（金额单位：分）
 */
public class PersonQRData implements Serializable {

    private String accCode;
    private String accName;
    /**
     * Amount in fen stored as text; check hasAmount before using it.
     */
    private String amount;
    private boolean hasAmount;
    private String mark;
    private String rawData;

    public String getAccCode() {
        return accCode;
    }

    public String getAccName() {
        return accName;
    }

    public String getAmount() {
        return amount;
    }

    public boolean isHasAmount() {
        return hasAmount;
    }

    public String getMark() {
        return mark;
    }

    public String getRawData() {
        return rawData;
    }

    public void setRawData(String rawData) {
        this.rawData = rawData;
    }
}
