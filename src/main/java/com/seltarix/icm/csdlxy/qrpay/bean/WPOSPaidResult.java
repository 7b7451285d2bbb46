/*
 * Water-control settlement pushed as message type 6, parsed by Gson and carried in broadcasts, so
 * it stays Serializable.
 */
package com.seltarix.icm.csdlxy.qrpay.bean;

import java.io.Serializable;

/**
 * 水控结算推送结果（金额单位：分）
 */
public class WPOSPaidResult implements Serializable {

    private String settleTime;
    /**
     * Both amounts are fen strings.
     */
    private String orderAmount;
    private String settleAmount;

    public String getSettleTime() {
        return settleTime;
    }

    public String getOrderAmount() {
        return orderAmount;
    }

    public String getSettleAmount() {
        return settleAmount;
    }
}
