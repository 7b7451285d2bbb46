/*
 * xUtils table row for one Unipay pay code in the local pool; QRPaymentManager saves server
 * batches, stamps ACC_CODE, and deletes each row when its code is handed out.
 */
package com.seltarix.icm.csdlxy.qrpay.bean;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 用户银联付款码（码池）；DEAD_DATE 为 yyyyMMddHHmmss 格式的失效时间
 */
@Table(name = "UNIPAY_USER_PAY_CODE")
public class UnipayUserPayCode {

    /**
     * Primary key column; the other columns come from the server JSON or from setAccCode.
     */
    @Column(name = "ID", isId = true)
    private long id;

    @Column(name = "ACC_CODE")
    private String accCode;

    @Column(name = "PAY_CODE")
    private String payCode;

    @Column(name = "CODE_INDEX")
    private long codeIndex;

    /**
     * Has no accessor, so it is filled only by Gson and read only by the pool's database queries.
     */
    @Column(name = "DEAD_DATE")
    private String deadDate;

    public long getCodeIndex() {
        return codeIndex;
    }

    public String getPayCode() {
        return payCode;
    }

    public void setAccCode(String accCode) {
        this.accCode = accCode;
    }
}
