/*
 * Gson bean for the collect-code response; the field names match the JSON keys exactly.
 */
package com.seltarix.icm.csdlxy.qrpay.bean;

/**
 * 申请收款码应答：收款流水号
 */
public class CollectCodeRsp {

    private String RETCODE;
    private String TRANSNO;

    public String getRETCODE() {
        return RETCODE;
    }

    public String getTRANSNO() {
        return TRANSNO;
    }
}
