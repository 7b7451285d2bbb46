/*
 * Declares the QR payment service contract. Most remote operations report through an
 * AsyncCallBack, while the pay-code getters answer synchronously from a Context. The regular and
 * Unipay code pools each pair a request method with getters for the current code and the count
 * still available.
 */
package com.seltarix.icm.csdlxy.qrpay;

import android.content.Context;

import com.seltarix.icm.csdlxy.HBApplication;
import com.seltarix.icm.csdlxy.qrpay.bean.UserPayCodeCreateReq;

public interface QRPaymentService {

    void activationProof(HBApplication app, Context context, String acc);

    void getUserPhoto(Context context, String custNo, AsyncCallBack callBack);


    void applyUserPayCode(Context context, UserPayCodeCreateReq req, AsyncCallBack callBack);

    String getUserPayCode(Context context);
    int getAvailUserPayCode(Context context);



    // 请求银联二维码码池
    void applyUnipayUserPayCode(Context context, UserPayCodeCreateReq req, AsyncCallBack callBack, boolean bFirst);
    String getUnipayUserPayCode(Context context);
    int getAvailUnipayUserPayCode(Context context);

    void procPushMsg(HBApplication app, Context context, String msgStr, int nMsgType);

    String createCollectQrCode(String transNo);


    // 查询最近转账用户列表
    void queryRecentTransfer(Context context, String custNo, String qrType, AsyncCallBack callBack);

    // 根据CustNo 查询帐号
    void queryAcctByCustNo(Context context, String custNo, AsyncCallBack callBack);

    // 根据手机号查询用户
    void queryAcctByMobile(Context context, String mobile, AsyncCallBack callBack);

}
