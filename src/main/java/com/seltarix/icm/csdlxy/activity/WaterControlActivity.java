/*
 * Runs one pay-per-use water session at a station: on open it either fetches the station's name
 * and fee from the server, or, when the launching intent already carries a payment result, shows
 * that settlement instead. Tapping start posts a start request, and tapping stop asks for
 * confirmation and then posts a stop request; each reply switches which of the start, end and
 * success panels is visible. The flags startUse and stopUse are shared by the tap handlers, the
 * request callbacks and both back handlers, and back is refused while a session has started but
 * not stopped. A settlement can also arrive later, either through a broadcast or through a new
 * intent read in onResume, and both paths end in setSuccess.
 */
package com.seltarix.icm.csdlxy.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.seltarix.icm.csdlxy.HBApplication;
import com.seltarix.icm.csdlxy.R;
import com.seltarix.icm.csdlxy.bean.UserInfo;
import com.seltarix.icm.csdlxy.bean.WaterControlInfoReq;
import com.seltarix.icm.csdlxy.bean.WaterControlInfoRsp;
import com.seltarix.icm.csdlxy.qrpay.bean.WPOSPaidResult;
import com.seltarix.icm.csdlxy.util.AsyncHttpHelper;
import com.seltarix.icm.csdlxy.util.ConfigUtil;
import com.seltarix.icm.csdlxy.util.HttpCallBack;
import com.seltarix.icm.csdlxy.util.SharedPreferencesUtil;
import com.seltarix.icm.csdlxy.util.StringUtil;
import com.seltarix.icm.csdlxy.util.ToastUtil;
import com.seltarix.icm.csdlxy.view.MyDialog;

import cz.msebera.android.httpclient.Header;

public class WaterControlActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout ll_start_use, ll_end_use, ll_use_success;
    private TextView tv_name1, tv_name2, tv_value1, tv_value2, tv_use, tv_stop, tv_name3, tv_value3;
    private WPOSPayBroadcastReceiver wPOSPayBroadcastReceiver;
    private RelativeLayout rl_settle_pay;
    private ImageView image_waitting;
    private RelativeLayout rl_waitting;
    private TextView tv_use_water_success;
    /**
     * True from the first start tap onward; only a refused or failed start request sets it back to
     * false, which lets start be tapped again.
     */
    private boolean startUse = false;
    /**
     * True once stop is tapped or a settlement is shown. Together with startUse it decides whether
     * back may leave the screen.
     */
    private boolean stopUse = false;
    private WPOSPaidResult wPOSPaidResult;
    /**
     * Station number taken from the launching intent and sent in every request.
     */
    private String STATIONNO;
    /**
     * Set in onCreate to the most recently created screen, cleared when that screen is destroyed.
     */
    public static WaterControlActivity instance = null;
    private MyDialog dialog;
    private UserInfo userInfo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_water_control);
        instance = this;
        initView();
        initClickListener();
        setupBroadcastReceiver();
    }

    /**
     * 初始化界面控件
     */
    public void initView() {
        TextView tvTitle = (TextView) findViewById(R.id.header_white_title);
        tvTitle.setText(getString(R.string.lable_water_manager));

        tv_name1 = (TextView) findViewById(R.id.tv_name1);
        tv_name2 = (TextView) findViewById(R.id.tv_name2);

        tv_value1 = (TextView) findViewById(R.id.tv_value1);
        tv_value2 = (TextView) findViewById(R.id.tv_value2);

        tv_use = (TextView) findViewById(R.id.tv_use);
        tv_stop = (TextView) findViewById(R.id.tv_stop);

        tv_name3 = (TextView) findViewById(R.id.tv_name3);
        tv_value3 = (TextView) findViewById(R.id.tv_value3);

        ll_start_use = (LinearLayout) findViewById(R.id.ll_start_use);
        ll_end_use = (LinearLayout) findViewById(R.id.ll_end_use);
        ll_use_success = (LinearLayout) findViewById(R.id.ll_use_success);
        tv_use_water_success = (TextView) findViewById(R.id.tv_use_water_success);
        rl_settle_pay = (RelativeLayout) findViewById(R.id.rl_settle_pay);
        image_waitting = (ImageView) findViewById(R.id.image_waitting);
        rl_waitting = (RelativeLayout) findViewById(R.id.rl_waitting);

        // A paidResult extra means the session is already settled, so the station lookup below is
        // skipped; onResume then shows the settlement.
        wPOSPaidResult = (WPOSPaidResult) getIntent().getExtras().getSerializable("paidResult");
        STATIONNO = getIntent().getStringExtra("STATIONNO");
        // The stored login user; its ACCID is sent as USERID in all three requests.
        userInfo = (UserInfo) SharedPreferencesUtil.getObject("login", "UserInfo");

        if (wPOSPaidResult == null) {
            getWaterData();
        }

    }

    /**
     * 初始化监听事件
     */
    private void initClickListener() {
        ll_start_use.setOnClickListener(this);
        ll_end_use.setOnClickListener(this);
        findViewById(R.id.header_white_btn_back).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the same rule as onBackPressed: leaving is blocked only while a
                        // session is started and not yet stopped.
                        if (!stopUse && startUse) {
                            ToastUtil.showToast(WaterControlActivity.this,
                                    getString(R.string.lable_water_manager1), Toast.LENGTH_SHORT);
                        } else {
                            finish();
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.ll_start_use:
                if (startUse) {
                    ToastUtil.showToast(this, getString(R.string.lable_water_manager2), Toast.LENGTH_SHORT);
                } else {
                    // 开始使用水
                    startUseWater();
                }
                // Set even when the tap only shows the toast. The start callbacks clear it on
                // refusal or failure. For example: tap, the request is refused, startUse goes back
                // to false, and the next tap sends a new request.
                startUse = true;
                break;
            case R.id.ll_end_use:
                if (stopUse) {
                    ToastUtil.showToast(this, getString(R.string.lable_water_manager3), Toast.LENGTH_SHORT);
                } else {
                    // 结束使用水
                    showDilog(WaterControlActivity.this, getString(R.string.lable_water_manager4));
                }
                // Set before the dialog is answered, so further taps do not open another dialog;
                // cancelling the dialog and a failed stop request clear it.
                stopUse = true;
                break;
            default:
                break;
        }

    }

    public void showDilog(Context mContext, String content) {
        View dialogView = View.inflate(mContext, R.layout.dialog_layout1, null);

        final Button cancel_btn = (Button) dialogView.findViewById(R.id.cancel_btn);
        final Button immediate_sure = (Button) dialogView.findViewById(R.id.confirm_btn);
        TextView message = (TextView) dialogView.findViewById(R.id.message);

        immediate_sure.setText(getString(R.string.lable_confirm));
        cancel_btn.setText(getString(R.string.cancel));

        message.setText(content);

        dialog = new MyDialog(mContext, 0, 0, dialogView, R.style.dialogNew);
        // Touching outside does not close the dialog, so only the two buttons or the back key can
        // end it.
        dialog.setCanceledOnTouchOutside(false);
        // The back key cancels the dialog as the cancel button does, so stop can be tapped again.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                stopUse = false;
            }
        });

        immediate_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // stopUse stays true while the stop request is in flight; its callbacks reset it
                // only on refusal or failure. Dismissed, not cancelled, so the cancel listener
                // leaves it set.
                dialog.dismiss();
                stopUseWater();
            }
        });

        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                stopUse = false;
            }
        });

        dialog.show();

    }

    /**
     * onResume runs after this, so replacing the held intent lets it read the new paidResult.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            setIntent(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The intent is read again on every resume. Repeating setSuccess with the same result only
        // sets the same views and flag again, so the screen looks the same each time.
        wPOSPaidResult = (WPOSPaidResult) getIntent().getExtras().getSerializable("paidResult");
        if (wPOSPaidResult != null) {
            setSuccess(wPOSPaidResult);
        }
    }

    public void getWaterData() {
        // Sends the station number, the org id and the user id. The reply is checked through
        // RETCODE, unlike the start and stop replies, which use ResultCode.
        Gson gson = new Gson();
        WaterControlInfoReq waterControlInfoReq = new WaterControlInfoReq();
        waterControlInfoReq.setSTATIONNO(STATIONNO);
        waterControlInfoReq.setORGID(HBApplication.getOrgId());
        waterControlInfoReq.setUSERID(userInfo.getACCID());

        String reqParam = gson.toJson(waterControlInfoReq);

        AsyncHttpHelper.getInstance().post(
                WaterControlActivity.this,
                HBApplication.REQURL
                        + ConfigUtil.getPropertiesURL(WaterControlActivity.this,
                        "QRPOSinf"), reqParam, new HttpCallBack<WaterControlInfoRsp>() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          String responseString, WaterControlInfoRsp response) {

                        String status = response.getRETCODE();
                        // "AAAAAAA" fills the name and fee rows. The two listed codes show their
                        // own local messages, and any other code shows the raw response text.
                        // Every non-matching code closes the screen.
                        if ("AAAAAAA".equals(status)) {

                            String FEEAMT = response.getFEEAMT();
                            String FEEUNIT = response.getFEEUNIT();
                            String POSNAME = response.getPOSNAME();

                            tv_value1.setText(POSNAME);
                            // The fee amount and unit are shown exactly as the server sends them.
                            // setSuccess, by contrast, converts its amounts from fen.
                            tv_value2.setText(getString(R.string.lable_water_manager11, FEEAMT, FEEUNIT));

                        } else if ("WPC0304".equals(status)) {
                            ToastUtil.showToast(WaterControlActivity.this, getString(R.string.lable_water_manager5), Toast.LENGTH_SHORT);
                            finish();
                        } else if ("CMC0122".equals(status)) {
                            ToastUtil.showToast(WaterControlActivity.this, getString(R.string.lable_water_manager6), Toast.LENGTH_SHORT);
                            finish();
                        } else {
                            ToastUtil.showToast(WaterControlActivity.this, responseString, Toast.LENGTH_SHORT);
                            finish();
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable,
                                          String errorResponse,
                                          WaterControlInfoRsp data) {
                        // On transport failure the screen stays open and the rows keep what the
                        // layout shows.
                        super.onFailure(statusCode, headers, throwable, errorResponse, data);

                    }
                });
    }

    public void startUseWater() {
        // Unlike the station lookup, this request carries only the station number and the user id,
        // with no org id.
        Gson gson = new Gson();
        WaterControlInfoReq waterControlInfoReq = new WaterControlInfoReq();
        waterControlInfoReq.setStationNo(STATIONNO);
        waterControlInfoReq.setUSERID(userInfo.getACCID());

        String reqParam = gson.toJson(waterControlInfoReq);

        AsyncHttpHelper.getInstance().post(
                WaterControlActivity.this,
                HBApplication.REQURL
                        + ConfigUtil.getPropertiesURL(WaterControlActivity.this,
                        "QRPOSUseWater"), reqParam, new HttpCallBack<WaterControlInfoRsp>() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          String responseString, WaterControlInfoRsp response) {

                        String status = response.getResultCode();
                        String resultMsg = response.getResultMsg();

                        if ("AAAAAAA".equals(status)) {
                            // On success the end panel replaces the start panel, so the next step
                            // is stop.
                            ll_start_use.setVisibility(View.GONE);
                            ll_end_use.setVisibility(View.VISIBLE);
                            ToastUtil.showToast(WaterControlActivity.this, getString(R.string.string_use_water), Toast.LENGTH_SHORT);

                        } else {
                            // Clearing startUse and restoring the start panel lets the user try
                            // again. It also lets back leave the screen.
                            startUse = false;
                            ll_start_use.setVisibility(View.VISIBLE);
                            ll_end_use.setVisibility(View.GONE);
                            // The result message "W0001" is shown as a local string, and any other
                            // message is shown as the server sent it.
                            if (!TextUtils.isEmpty(resultMsg) && "W0001".equals(resultMsg)) {
                                ToastUtil.showToast(WaterControlActivity.this, getString(R.string.lable_water_manager7), Toast.LENGTH_SHORT);
                            } else {
                                ToastUtil.showToast(WaterControlActivity.this, response.getResultMsg(), Toast.LENGTH_SHORT);
                            }
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable,
                                          String errorResponse,
                                          WaterControlInfoRsp data) {
                        super.onFailure(statusCode, headers, throwable, errorResponse, data);
                        // A failed start request clears the flag so start can be retried, but the
                        // panels are left unchanged.
                        startUse = false;
                    }
                });
    }

    public void stopUseWater() {
        Gson gson = new Gson();
        WaterControlInfoReq waterControlInfoReq = new WaterControlInfoReq();
        waterControlInfoReq.setStationNo(STATIONNO);
        waterControlInfoReq.setUSERID(userInfo.getACCID());

        String reqParam = gson.toJson(waterControlInfoReq);

        AsyncHttpHelper.getInstance().post(
                WaterControlActivity.this,
                HBApplication.REQURL
                        + ConfigUtil.getPropertiesURL(WaterControlActivity.this,
                        "QRPOSStopWater"), reqParam, new HttpCallBack<WaterControlInfoRsp>() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          String responseString, WaterControlInfoRsp response) {

                        String status = response.getResultCode();
                        if ("AAAAAAA".equals(status)) {
                            // A successful stop hides both controls and shows the success panel.
                            // stopUse stays true, so back may now leave.
                            ll_start_use.setVisibility(View.GONE);
                            ll_end_use.setVisibility(View.GONE);
                            ll_use_success.setVisibility(View.VISIBLE);
                        } else {
                            // Clearing stopUse on refusal lets stop be tapped again, which opens a
                            // new confirmation.
                            stopUse = false;
                            ToastUtil.showToast(WaterControlActivity.this, response.getResultMsg(), Toast.LENGTH_SHORT);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable,
                                          String errorResponse,
                                          WaterControlInfoRsp data) {
                        super.onFailure(statusCode, headers, throwable, errorResponse, data);
                        // A failed stop request also clears stopUse, so the user can retry the
                        // stop.
                        stopUse = false;
                    }
                });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        //注销广播接收者
        unregisterReceiver(wPOSPayBroadcastReceiver);
        // The reference is cleared only if it still points at this screen. If a newer screen has
        // replaced it, the newer reference stays in place.
        if (instance == this) {
            instance = null;
        }
    }

    private void setupBroadcastReceiver() {
        wPOSPayBroadcastReceiver = new WPOSPayBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WPOSPayBroadcastReceiver.ACTION_WPOS_PAYED);
        // From Android 13 the not-exported flag keeps broadcasts from other apps away from this
        // receiver. Older versions take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(wPOSPayBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(wPOSPayBroadcastReceiver, filter);
        }
    }

    /**
     * An inner, non-static class, so onReceive can call setSuccess on the activity that registered
     * it.
     */
    public class WPOSPayBroadcastReceiver extends BroadcastReceiver {

        public static final String ACTION_WPOS_PAYED = "com.seltarix.icm.csdlxy.action.ACTION_WPOS_PAYED";
        public final int PUSH_MSG_ICMAPP_WPOS_PAYED = 6;

        @Override
        public void onReceive(Context context, Intent intent) {
            WPOSPaidResult paidResult = (WPOSPaidResult) intent.getExtras().getSerializable("paidResult");
            // Only the paid action is handled; it also matches the single action the filter
            // registers.
            if (WPOSPayBroadcastReceiver.ACTION_WPOS_PAYED.equals(intent.getAction())) {
                setSuccess(paidResult);
            }
        }
    }

    /**
     * Reuses rows 1 and 2 for settle time and order amount and fills row 3 with the settled
     * amount; both amounts go through StringUtil.fenToYuan into the coin label.
     */
    public void setSuccess(WPOSPaidResult paidResult) {
        // Shows the settle panel and relabels rows 1 and 2, which the station lookup filled with
        // the station name and fee.
        rl_settle_pay.setVisibility(View.VISIBLE);
        tv_name1.setText(getString(R.string.lable_water_manager8));
        tv_value1.setText(paidResult.getSettleTime());

        tv_name2.setText(getString(R.string.lable_water_manager9));
        tv_value2.setText(getString(R.string.lable_coin, StringUtil.fenToYuan(paidResult.getOrderAmount())));

        tv_name3.setText(getString(R.string.lable_water_manager10));
        tv_value3.setText(getString(R.string.lable_coin, StringUtil.fenToYuan(paidResult.getSettleAmount())));

        ll_start_use.setVisibility(View.GONE);
        ll_end_use.setVisibility(View.GONE);
        ll_use_success.setVisibility(View.VISIBLE);
        // A settlement ends the session: back is allowed, and later stop taps only show the toast.
        stopUse = true;
    }

    @Override
    public void onBackPressed() {
        // Back is refused only when start was tapped and stop was not. For example, startUse true
        // with stopUse false shows the toast; any other pair leaves the screen.
        if (!stopUse && startUse) {
            ToastUtil.showToast(WaterControlActivity.this, getString(R.string.lable_water_manager1), Toast.LENGTH_SHORT);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
