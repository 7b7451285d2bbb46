/*
 * Merchant QR details filled by Gson from MERCHANT in QRCodeInfoRsp; Serializable so the object
 * can go into Intent extras or bundles.
 */
package com.seltarix.icm.csdlxy.qrpay.bean;

import java.io.Serializable;

/**
 * 商户收款码信息（金额单位：分）
 */
public class MercQRData implements Serializable {

    private String mercNo;
    private String mercName;
    /**
     * Amount in fen stored as text; read it together with hasAmount.
     */
    private String amount;
    private boolean hasAmount;
    /**
     * Has no setter, so only deserialization fills it.
     */
    private String qrcode;
    private String rawData;

    public String getMercNo() {
        return mercNo;
    }

    public void setMercNo(String mercNo) {
        this.mercNo = mercNo;
    }

    public String getMercName() {
        return mercName;
    }

    public void setMercName(String mercName) {
        this.mercName = mercName;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public boolean isHasAmount() {
        return hasAmount;
    }

    public void setHasAmount(boolean hasAmount) {
        this.hasAmount = hasAmount;
    }

    public String getQrcode() {
        return qrcode;
    }

    public String getRawData() {
        return rawData;
    }

    public void setRawData(String rawData) {
        this.rawData = rawData;
    }
}
