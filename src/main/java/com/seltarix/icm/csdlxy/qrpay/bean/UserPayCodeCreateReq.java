/*
 * Request body that Gson serializes; acodeId also names the account the returned codes are stored
 * under.
 */
package com.seltarix.icm.csdlxy.qrpay.bean;

/**
 * 申请付款码请求
 */
public class UserPayCodeCreateReq {

    private String acodeId;

    public String getAcodeId() {
        return acodeId;
    }

    public void setAcodeId(String acodeId) {
        this.acodeId = acodeId;
    }
}
