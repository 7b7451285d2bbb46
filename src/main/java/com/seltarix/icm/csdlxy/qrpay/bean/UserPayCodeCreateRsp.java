/*
 * Gson bean for the pay-code response; it counts as failed when rspnInfo is missing or its code
 * differs from OK.
 */
package com.seltarix.icm.csdlxy.qrpay.bean;

import com.seltarix.icm.csdlxy.entity.resp.RspHeadInfo;

import java.util.List;

/**
 * 申请付款码应答：应答头及新发放的付款码
 */
public class UserPayCodeCreateRsp {

    private RspHeadInfo rspnInfo;
    /**
     * For Unipay requests this list is ignored, and codeList is reparsed from the raw JSON.
     */
    private List<UserPayCode> codeList;

    public RspHeadInfo getRspnInfo() {
        return rspnInfo;
    }

    public List<UserPayCode> getCodeList() {
        return codeList;
    }
}
