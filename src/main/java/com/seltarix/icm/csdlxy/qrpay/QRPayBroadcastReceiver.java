/*
 * Handles payment-result broadcasts. Based on the QRPaidResult status, the "payType" extra and
 * which activity is on top, it opens a result or pay page, relays a broadcast to the open page, or
 * posts a system notification. A WPOSPaidResult that arrives without a QRPaidResult takes a
 * separate path, and that path always ends in a notification that opens WaterControlActivity.
 * Status "3" runs through three screen-specific cases before it falls back to notification(),
 * which builds text in the chosen language. Statuses "2" and "99" run identical steps to replace
 * the QR page with ScanPayMercActivity, and "4" does nothing. The int constants are the payType
 * values these branches compare against.
 */
package com.seltarix.icm.csdlxy.qrpay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.seltarix.icm.csdlxy.R;
import com.seltarix.icm.csdlxy.activity.QRCollectMoneyActivity;
import com.seltarix.icm.csdlxy.activity.QRPaymentActivity;
import com.seltarix.icm.csdlxy.activity.QRTradeResultActivity;
import com.seltarix.icm.csdlxy.activity.ScanPayMercActivity;
import com.seltarix.icm.csdlxy.activity.ScanPayMercResultActivity;
import com.seltarix.icm.csdlxy.activity.WaterControlActivity;
import com.seltarix.icm.csdlxy.lan.LocalManageUtil;
import com.seltarix.icm.csdlxy.qrpay.bean.MercQRData;
import com.seltarix.icm.csdlxy.qrpay.bean.QRPaidResult;
import com.seltarix.icm.csdlxy.qrpay.bean.WPOSPaidResult;
import com.seltarix.icm.csdlxy.util.StringUtil;
import com.seltarix.icm.csdlxy.util.ViewUtils;
import com.seltarix.icm.push.NotificationUtil;

import java.util.Locale;

/**
 * 二维码支付广播接收器
 */

public class QRPayBroadcastReceiver extends BroadcastReceiver {

    // 智能码应用主动支付消息类型
    public final int PUSH_MSG_ICMAPP_PAY = 3; // 智能码应用被扫支付,商户主扫支付成功(服务器推送)
    // 用户转账相关
    public final int PUSH_MSG_ICMAPP_TRANSFER = 4;  // 收款成功通知
    public final int PUSH_MSG_ICMAPP_TRANSFER_PAYING= 5;  // 收款支付中通知
    /**
     * Sent as payType on the relayed broadcast when a transfer payment arrives while
     * QRCollectMoneyActivity is on top, in place of the incoming 4.
     */
    public final int PUSH_MSG_ICMAPP_TRANSFER_PAYED = 6;  // 收款已支付通知


    @Override
    public void onReceive(Context context, Intent intent) {
        // The sender puts the serialized results under "paidResult" and "paidResultWater"; either
        // of them may be absent.
        QRPaidResult paidResult = (QRPaidResult) intent.getExtras().getSerializable("paidResult");

        WPOSPaidResult waterPaidResult = (WPOSPaidResult) intent.getExtras().getSerializable("paidResultWater");

        // The water path needs paidResult to be absent, so an intent that carries both results is
        // handled as a QR payment.
        if(waterPaidResult != null && paidResult == null){
            this.notificationWaterControl(context, waterPaidResult);

        }else {

            // getInt returns 0 when "payType" is missing. With status "3", a 0 matches none of the
            // three cases and reaches notification(), which then returns without showing anything.
            int payType = intent.getExtras().getInt("payType");

            if("3".equals(paidResult.getStatus())){                     // 支付成功

                // Merchant-scan success while the QR payment page is showing: that page is
                // replaced with the merchant result page.
                if(ViewUtils.isTopActivity(context, QRPaymentActivity.class) && payType == PUSH_MSG_ICMAPP_PAY) {

                    String money = paidResult.getAmount();
                    // 跳转至扫码支付结果页面(商户主扫)
                    Intent mIntent = new Intent(context, ScanPayMercResultActivity.class);
                    // NEW_TASK is required because the Context a receiver gets is not an Activity.
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Example: oriAmount "1000" and amount "900" give money "1000" and saleMoney
                    // "900". With an empty oriAmount, both extras carry amount.
                    if(!TextUtils.isEmpty(paidResult.getOriAmount())){	// 原始金额不为空
                        mIntent.putExtra("money", paidResult.getOriAmount());
                    }else{
                        mIntent.putExtra("money", money);
                    }
                    mIntent.putExtra("mercName", paidResult.getPayeeName());    // 商户名称
                    mIntent.putExtra("saleMoney", money );		                // 交易结果金额
                    context.startActivity(mIntent);

                    // Sent on the same action that the "2" and "99" branches use to close the QR
                    // payment page.
                    Intent i = new Intent("com.seltarix.icm.csdlxy.actin.ACTION_EXIT_ACTIVITY");
                    context.sendBroadcast(i);

                }else if(!TextUtils.isEmpty(paidResult.getOriAmount()) && payType == PUSH_MSG_ICMAPP_PAY) {
                    // Reached when the payment page is not on top but an original amount exists:
                    // the expense result page opens directly. With payType 3 and an empty
                    // oriAmount, the message falls through to a notification instead.
                    Intent newIntent = new Intent(context, QRTradeResultActivity.class);
                    newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    newIntent.putExtra("type", QRTradeResultActivity.EXPENSE_TRADE);
                    newIntent.putExtra("tradeNo", paidResult.getTradNo());
                    newIntent.putExtra("payInfo", paidResult);
                    context.startActivity(newIntent);

                    Intent i = new Intent("com.seltarix.icm.csdlxy.action.ACTION_OPEN_SUCCESS");
                    // FLAG_INCLUDE_STOPPED_PACKAGES also delivers the broadcast to packages that
                    // are in the stopped state.
                    i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    context.sendBroadcast(i);

                }else if(ViewUtils.isTopActivity(context, QRCollectMoneyActivity.class) && payType == PUSH_MSG_ICMAPP_TRANSFER){

                    // 扫码支付业务通知采用动态广播
                    Intent mIntent = new Intent("com.seltarix.icm.csdlxy.actin.ACTION_TRANSFER_PAYED");
                    mIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

                    // The result goes to the open collect-money page as a broadcast instead of a
                    // notification, so the user sees it in place.
                    Bundle bundle = new Bundle();
                    bundle.putInt("payType", PUSH_MSG_ICMAPP_TRANSFER_PAYED);
                    bundle.putSerializable("paidResult", paidResult);
                    mIntent.putExtras(bundle);

                    context.sendBroadcast(mIntent);

                }else{
                    // Fallback for status "3" when no screen-specific case matched. notification()
                    // itself ignores any payType other than 3 and 4.
                    notification(context, paidResult, payType);
                }
            }else if("2".equals(paidResult.getStatus())){               // 待支付(用户主扫)

                // Status "2" acts only when the QR payment page is on top and payType is 3;
                // otherwise the message is dropped.
                if (ViewUtils.isTopActivity(context, QRPaymentActivity.class) && payType == PUSH_MSG_ICMAPP_PAY) {
                    // 关闭二维码被扫支付页面
                    Intent i = new Intent("com.seltarix.icm.csdlxy.actin.ACTION_EXIT_ACTIVITY");
                    context.sendBroadcast(i);

                    // 跳转扫码支付页面
                    MercQRData mercData = new MercQRData();
                    // The merchant is built from the payee fields with hasAmount set, so the pay
                    // page opens for that payee with the pushed amount.
                    mercData.setMercNo(paidResult.getPayeeId());
                    mercData.setAmount(paidResult.getAmount());
                    mercData.setMercName(paidResult.getPayeeName());
                    mercData.setHasAmount(true);

                    Intent mIntent = new Intent(context, ScanPayMercActivity.class);
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Bundle bundle = new Bundle();
                    // sweptOrder and qrSweptTranNo tie the new payment to the pending trade number
                    // from the push.
                    bundle.putBoolean("sweptOrder", true);
                    bundle.putString("qrSweptTranNo", paidResult.getTradNo());
                    bundle.putSerializable("merchant", mercData);
                    mIntent.putExtras(bundle);
                    context.startActivity(mIntent);

                }
            }else if("4".equals(paidResult.getStatus())) {            // 收款已完成


            }else if("99".equals(paidResult.getStatus())){              // 关闭支付

                // Status "99" runs the same steps as status "2", so both blocks must be edited
                // together to keep them alike.
                if (ViewUtils.isTopActivity(context, QRPaymentActivity.class) && payType == PUSH_MSG_ICMAPP_PAY) {
                    // 关闭二维码被扫支付页面
                    Intent i = new Intent("com.seltarix.icm.csdlxy.actin.ACTION_EXIT_ACTIVITY");
                    context.sendBroadcast(i);

                    // 跳转扫码支付页面
                    MercQRData mercData = new MercQRData();
                    mercData.setMercNo(paidResult.getPayeeId());
                    mercData.setAmount(paidResult.getAmount());
                    mercData.setMercName(paidResult.getPayeeName());
                    mercData.setHasAmount(true);

                    Intent mIntent = new Intent(context, ScanPayMercActivity.class);
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("sweptOrder", true);
                    bundle.putString("qrSweptTranNo", paidResult.getTradNo());
                    bundle.putSerializable("merchant", mercData);
                    mIntent.putExtras(bundle);
                    context.startActivity(mIntent);

                }
            }
        }
    }

    /**
     * 消息通知
     *
     * @param paidResult    支付结果
     * @param payType       3-商户主扫,4-用户主扫
     */
    private void notification(Context context, QRPaidResult paidResult, int payType){

        // Both are assigned in the two handled branches; any other payType returns before either
        // is read.
        Intent newIntent;
        String content;

        // 商户主扫
        if (payType == PUSH_MSG_ICMAPP_PAY) {
            newIntent = new Intent(context, QRTradeResultActivity.class);
            newIntent.putExtra("type", QRTradeResultActivity.EXPENSE_TRADE);
            newIntent.putExtra("tradeNo", paidResult.getTradNo());
            newIntent.putExtra("payInfo", paidResult);

            // A language setting of 1 forces English and 2 forces Chinese. Any other value follows
            // the system locale, where only country "CN" selects Chinese.
            int nLanguageInt = LocalManageUtil.getSetLanguageLocaleInt(context);
            if (nLanguageInt == 1){// 英语
                content = "You have a payment of "+ StringUtil.fenToYuan(paidResult.getAmount()) + ", click here for details.";
            }else if (nLanguageInt == 2){// 中文
                content = "您有一笔" + StringUtil.fenToYuan(paidResult.getAmount()) + "元的支出，点此查看详情。";
            } else {// 跟随系统
                Locale mLocale = LocalManageUtil.getLocale();
                String country = mLocale.getCountry();
                if ("CN".equals(country)) {
                    content = "您有一笔" + StringUtil.fenToYuan(paidResult.getAmount()) + "元的支出，点此查看详情。";
                }else
                    content = "You have a payment of "+ StringUtil.fenToYuan(paidResult.getAmount()) + ", click here for details.";
            }
            // 用户主扫 收款通知
        }else if(payType == PUSH_MSG_ICMAPP_TRANSFER){

            // Same steps as the merchant-scan branch, but with REVENUE_TRADE and income wording.
            newIntent = new Intent(context, QRTradeResultActivity.class);
            newIntent.putExtra("type", QRTradeResultActivity.REVENUE_TRADE);
            newIntent.putExtra("tradeNo", paidResult.getTradNo());
            newIntent.putExtra("payInfo", paidResult);
            int nLanguageInt = LocalManageUtil.getSetLanguageLocaleInt(context);
            if (nLanguageInt == 1){// 英语
                content = "You have an income of "+ StringUtil.fenToYuan(paidResult.getAmount()) + ", click here for details.";
            }else if (nLanguageInt == 2){// 中文
                content = "您有一笔" + StringUtil.fenToYuan(paidResult.getAmount()) + "元的收入，点此查看详情。";
            } else {// 跟随系统
                Locale mLocale = LocalManageUtil.getLocale();
                String country = mLocale.getCountry();
                if ("CN".equals(country)) {
                    content = "您有一笔" + StringUtil.fenToYuan(paidResult.getAmount()) + "元的收入，点此查看详情。";
                }else
                    content = "You have an income of "+ StringUtil.fenToYuan(paidResult.getAmount()) + ", click here for details.";
            }
        }else {
            return;
        }

        // setFlags replaces the whole flag set, so SINGLE_TOP is the only flag on the intent
        // handed to showNotification.
        newIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        String title;
        // The title repeats the language lookup: in follow-system mode it starts as English and
        // switches to Chinese for country "CN".
        int nLanguageInt = LocalManageUtil.getSetLanguageLocaleInt(context);
        if (nLanguageInt == 1){// 英语
            title = "Transaction reminder";
        }else if (nLanguageInt == 2){// 中文
            title = "交易提醒";
        } else {// 跟随系统
            title = "Transaction reminder";
            Locale mLocale = LocalManageUtil.getLocale();
            String country = mLocale.getCountry();
            if ("CN".equals(country)) {
                title = "交易提醒";
            }
        }
        NotificationUtil.showNotification(context, title, content, newIntent);

    }

    /**
     * 水控业务的通知
     * @param context
     */
    private void notificationWaterControl(Context context, WPOSPaidResult paidResult){

        Intent intent = new Intent(context, WaterControlActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        bundle.putSerializable("paidResult",paidResult);
        intent.putExtras(bundle);
        // The text comes from string resources, not from the language checks in notification();
        // the formatted settle amount is the single format argument.
        String content = String.format(context.getResources().getString(R.string.string_pay_notice1) , StringUtil.fenToYuan(paidResult.getSettleAmount()));

        // As in notification(), setFlags leaves SINGLE_TOP as the only flag on the intent that the
        // notification opens.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        String title = context.getResources().getString(R.string.string_pay_notice);

        NotificationUtil.showNotification(context, title, content, intent);

    }
}
