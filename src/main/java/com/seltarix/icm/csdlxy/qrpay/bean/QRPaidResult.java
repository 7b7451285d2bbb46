/*
 * Push payload for QR transactions, parsed in procPushMsg and sent to QRPayBroadcastReceiver as
 * the paidResult extra, hence Serializable. status is a string, so compare it with "3", "2", "4"
 * or "99".
 */
package com.seltarix.icm.csdlxy.qrpay.bean;

import java.io.Serializable;

/**
 * 推送的二维码交易结果（金额单位：分）；status 3 成功，2 待支付，4 收款完成，99 关闭
 */
public class QRPaidResult implements Serializable {

    private String status;
    private String amount;
    /**
     * Both amount and oriAmount are fen strings.
     */
    private String oriAmount;
    private String payeeName;
    private String payeeId;
    private String tradNo;
    private String name;
    private String userId;
    private String payTime;
    private String remarks;

    public String getStatus() {
        return status;
    }

    public String getAmount() {
        return amount;
    }

    public String getOriAmount() {
        return oriAmount;
    }

    public String getPayeeName() {
        return payeeName;
    }

    public String getPayeeId() {
        return payeeId;
    }

    public String getTradNo() {
        return tradNo;
    }

    public String getName() {
        return name;
    }

    /**
     * name and userId are the only settable fields, so receivers can fill them in after parsing.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPayTime() {
        return payTime;
    }

    public String getRemarks() {
        return remarks;
    }
}
