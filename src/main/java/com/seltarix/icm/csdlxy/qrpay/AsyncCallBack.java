/*
 * Completion callback for QR-payment requests, carrying a success flag and a result object.
 */
package com.seltarix.icm.csdlxy.qrpay;

/**
 * 二维码支付异步请求回调（在主线程回调）
 */
public interface AsyncCallBack {

    /**
     * The type of obj depends on the caller: raw response text or a parsed bean.
     */
    void onCompleted(boolean success, Object obj);
}
