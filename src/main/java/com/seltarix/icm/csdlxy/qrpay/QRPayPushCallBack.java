/*
 * Holds a nested callback that reports either a failure code with a message, or success data.
 */
package com.seltarix.icm.csdlxy.qrpay;

public abstract class QRPayPushCallBack {

    public static interface DataCallBack {
        void onFailure(int errorNo, String strMsg);
        void onSuccess(String data);
    }
}
