/*
 * Changes the consumption password of a card, either only on the server or also on the card
 * itself. A CARDTYPE of "1" marks an online card, which sends the encoded old and new passwords to
 * the server at once. Any other card first has its old password checked by the server. The card is
 * then reached by its CARDMEDIA: an NFC card or Bluetooth terminal for "大卡", a scanned BLE
 * bracelet for "手环", or "云卡" directly. Each route ends by posting message 1 to mHandler, which
 * starts getRandom: it checks the card serial, has the server encrypt a card random, writes the
 * new password to the card and sends the change to the server.
 */
package com.seltarix.icm.csdlxy.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.seltarix.icm.blelib.comm.LAwatch.BLEReadCardOperatorImpl;
import com.seltarix.icm.blelib.comm.LAwatch.EmptyCircleOperator;
import com.seltarix.icm.blelib.interfaces.comm.ReadCardOperator;
import com.seltarix.icm.csdlxy.HBApplication;
import com.seltarix.icm.csdlxy.R;
import com.seltarix.icm.csdlxy.bean.CardInfo;
import com.seltarix.icm.csdlxy.bean.CommonInfoReq;
import com.seltarix.icm.csdlxy.bean.DeviceInfo;
import com.seltarix.icm.csdlxy.control.ICMProgressDialog;
import com.seltarix.icm.csdlxy.control.SystemBarTintManager;
import com.seltarix.icm.csdlxy.entity.req.CardChangePwdReq;
import com.seltarix.icm.csdlxy.entity.req.CardVerReq;
import com.seltarix.icm.csdlxy.entity.req.EncryptRandomReq;
import com.seltarix.icm.csdlxy.entity.resp.CardVerRsp;
import com.seltarix.icm.csdlxy.entity.resp.EncryptRandomRsp;
import com.seltarix.icm.csdlxy.entity.resp.UpdateNickNameRsp;
import com.seltarix.icm.csdlxy.nfc.NFCBaseActivity;
import com.seltarix.icm.csdlxy.sm.GwUtil;
import com.seltarix.icm.csdlxy.util.AsyncHttpHelper;
import com.seltarix.icm.csdlxy.util.ConfigUtil;
import com.seltarix.icm.csdlxy.util.ExitApplication;
import com.seltarix.icm.csdlxy.util.HttpCallBack;
import com.seltarix.icm.csdlxy.util.LogUtil;
import com.seltarix.icm.csdlxy.util.NFCUtils;
import com.seltarix.icm.csdlxy.util.SharedPreferencesUtil;
import com.seltarix.icm.csdlxy.util.ToastUtil;
import com.seltarix.icm.hcelib.hce.activity.ReadHceCardOperatorImpl;
import com.seltarix.icm.icmlib.BLEwatchOperatorImpl;
import com.seltarix.icm.icmlib.IUKeyInterface_HB;
import com.seltarix.icm.icmlib.ReadCardOperatorImpl;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 修改消费密码页面
 *
 */
public class CardChangePwdActivity extends NFCBaseActivity implements View.OnClickListener {

    /**
     * The three inputs are read again in sendRandomforEncrypt after the network round trips, so
     * their text must stay as typed until the card write starts.
     */
    private EditText orgn_pwd, new_pwd, check_pwd;
    /**
     * Taken from the "cardInfo" intent extra in onCreate and read by nearly every later step,
     * including onDestroy.
     */
    private CardInfo cardInfo;
    private Button finish_submit;
    private ImageView btn_back;
    private Context mContext;
    private String cardType;
    /**
     * True only when CARDTYPE is "1"; it chooses the server-only path in onClick and decides
     * whether the reader connection is closed on failure and in onDestroy.
     */
    private boolean isOnlineCard;
    /**
     * Shared progress dialog for every step; after a successful verification it is replaced by a
     * new untitled instance, and later steps set its title.
     */
    private ICMProgressDialog m_pDialog;
    /**
     * Set in onCreate only for a non-online card whose media is one of the three known values;
     * getRandom reads the serial and random from it and sendRandomforEncrypt writes the password
     * through it.
     */
    private ReadCardOperator readCard;
    /**
     * Set only after the NFC prompt is shown, so a card found before the old password is verified
     * does not start the write.
     */
    private boolean nfcDialogShown = false;
    /**
     * Overwritten by each device the scan reports, so it holds the last address seen; getRandom
     * stores it and the bracelet timer compares it with takeAddress.
     */
    private String address;//扫描要连接的蓝牙地址
    /**
     * Timer and task form the one-shot ten-second watchdog of the bracelet scan; stopTimer cancels
     * and clears both.
     */
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Read from SharedPreferencesUtil under orgId plus the upper-cased card serial; empty means
     * the scan takes the first device it finds.
     */
    private String takeAddress;//已经绑定的手环蓝牙地址
    private BluetoothAdapter mBluetoothAdapter;
    private static final String TAG = "CardChangePwdActivity";
    public static final String SELECT_AID_RETURN_NULL = "选择aid指令返回为空";
    public static final String SELECT_AID_EXCEPTION = "选择aid异常";
    public static final String POWER_ON_FAIL = "选择应用失败,上电失败！";
    /**
     * Bluetooth terminal address, taken from the saved default device or from
     * DeviceChooseActivity.
     */
    private String deviceAddress;
    private Dialog terminalDialog, braceletDialog;
    /**
     * Looper of the bracelet connect thread; onDestroy quits it so that thread can end.
     */
    private Looper connectLooper;
    /**
     * Filled from the JSON list stored under the "DEVICE" preference when the terminal dialog's
     * start button is pressed.
     */
    LinkedList<DeviceInfo> deviceList = new LinkedList<DeviceInfo>();

    /**
     * Scan results for the bracelet. onFailure does nothing, so a failed scan is noticed only by
     * the ten-second timer, and only when a bound address exists.
     */
    IUKeyInterface_HB.IScanBLECallback scanBLECallback = new IUKeyInterface_HB.IScanBLECallback() {

        @Override
        public void onSuccess(List<BluetoothDevice> resultList) {
            Log.e("wz", "找到蓝牙设备");
            for (BluetoothDevice bluetoothDevice : resultList) {
                address = bluetoothDevice.getAddress();
                Log.e("wz", "address :" + address);
                // A device is taken when its address equals the bound address, or when no bound
                // address is stored, in which case the first device found is taken. Only that one
                // posts a connect message, and address keeps it for case 11.
                if (address.equals(takeAddress) || TextUtils.isEmpty(takeAddress)) {
                    Message msg = new Message();
                    msg.what = 11;//扫描指定的蓝牙设备后发送msg，开始连接指定设备
                    mHandler.sendMessage(msg);
                    break;
                }
            }
        }

        @Override
        public void onFailure(int errorCode, String errorMsg) {
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Posted by a successful connectCallback, by a found NFC card or directly for
                // "云卡". The dialog is shown again only if hidden; getRandom then runs its card
                // calls on this thread.
                case 1: {
                    if (!m_pDialog.isShowing()) {
                        m_pDialog.setTitle(R.string.updating_password);
                        m_pDialog.show();
                    }
                    getRandom();
                    break;
                }
                // Posted by getRandom when the serial read from the card is empty or differs from
                // the one in cardInfo; the page closes.
                case 48:
                    // 读卡失败
                    if (m_pDialog != null && m_pDialog.isShowing()) {
                        m_pDialog.hide();
                    }
                    ToastUtil.showToast(mContext, "读卡失败，请使用正确的卡片,", Toast.LENGTH_SHORT);
                    finish();
                    break;

                case 11: {
                    Thread connectThread = new Thread() {
                        @Override
                        public void run() {
                            // The connect runs on its own thread with its own Looper.
                            // Looper.loop() blocks until that looper quits (onDestroy quits it), so
                            // the thread stays alive to receive the connection callbacks.
                            Looper.prepare();
                            connectLooper = Looper.myLooper();

                            BLEwatchOperatorImpl.getInstance(mContext).stopScanBLE();
                            // Stops the scan before connecting to the chosen address;
                            // connectCallback posts message 1 on success or closes the page on
                            // failure.
                            BLEwatchOperatorImpl.getInstance(mContext).connect(mContext, 262144, 10, address, new connectCallback());

                            Looper.loop();
                        }
                    };
                    connectThread.start();
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the page with ExitApplication, which can then finish it with the app's other
        // pages.
        ExitApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_update_consum_pwd);
        // KITKAT, as the @TargetApi on setTranslucentStatus.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.status_bar_bg_blue);// 通知栏所需颜色
        }
        btn_back = (ImageView) findViewById(R.id.header_white_btn_back);
        btn_back.setVisibility(View.VISIBLE);
        btn_back.setOnClickListener(this);
        TextView tv = (TextView) findViewById(R.id.header_white_title);
        tv.setText(getString(R.string.lable_password_modify));
        // Shown when the submit button passes validation; it stays up through verification unless
        // the server result hides it.
        m_pDialog = new ICMProgressDialog(this, getString(R.string.progress_dialog_verify));

        initView();
        // mContext is assigned after initView, which does not use it; every callback and handler
        // below relies on it.
        mContext = this;

        cardInfo = (CardInfo) getIntent().getSerializableExtra("cardInfo");
        cardType = cardInfo.getCARDTYPE();
        // Any CARDTYPE other than "1" is treated as a card to be written. A media value other than
        // the three listed leaves readCard null.
        if (!cardType.equals("1")) {
            String cardMedia = cardInfo.getCARDMEDIA();
            if (cardMedia.equals("大卡")) {
                readCard = new ReadCardOperatorImpl(mContext);
                // Only "大卡" may be read over NFC, so only it installs the NFC message handler.
                initReaderCardHandler();
                isOnlineCard = false;
            } else if (cardMedia.equals("手环")) {
                readCard = new BLEReadCardOperatorImpl(mContext);
                isOnlineCard = false;
            } else if (cardMedia.equals("云卡")) {
                readCard = new ReadHceCardOperatorImpl(mContext);
                isOnlineCard = false;
            }
        } else {
            isOnlineCard = true;
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (m_pDialog != null) {
            m_pDialog.dismiss();
        }
        if (terminalDialog != null) {
            terminalDialog.dismiss();
        }
        if (braceletDialog != null) {
            braceletDialog.dismiss();
        }
        if (connectLooper != null) {
            connectLooper.quit();
        }
        String cardMedia = cardInfo.getCARDMEDIA();
        // The terminal link is closed only for a non-online "大卡" card, while the bracelet scan and
        // link are released for any "手环" card.
        if (!isOnlineCard && "大卡".equals(cardMedia)) {
            HBApplication.mIcmLib.disConnect();
        } else if ("手环".equals(cardMedia)) {
            BLEwatchOperatorImpl.getInstance(mContext).stopScanBLE();
            BLEwatchOperatorImpl.getInstance(mContext).release();
        }
    }

    /**
     * Finds the three password inputs and the submit button, and routes the button's clicks to
     * onClick.
     */
    protected void initView() {
        orgn_pwd = (EditText) findViewById(R.id.orgn_pwd);
        new_pwd = (EditText) findViewById(R.id.new_pwd);
        check_pwd = (EditText) findViewById(R.id.check_pwd);
        finish_submit = (Button) findViewById(R.id.finish_submit);
        finish_submit.setOnClickListener(this);

        // Sets each password field to the default typeface, replacing the one its password input
        // type would otherwise use.
        orgn_pwd.setTypeface(Typeface.DEFAULT);
        new_pwd.setTypeface(Typeface.DEFAULT);
        check_pwd.setTypeface(Typeface.DEFAULT);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.finish_submit:

                String oldPwd = orgn_pwd.getText().toString().trim();
                String newPwd = new_pwd.getText().toString().trim();
                String checkPwd = check_pwd.getText().toString().trim();
                if (TextUtils.isEmpty(oldPwd)) {
                    ToastUtil.showToast(CardChangePwdActivity.this, R.string.error_empty_orgPwd, Toast.LENGTH_SHORT);
                    orgn_pwd.requestFocus();
                    break;
                } else {
                    // Base64 of the platform-default bytes of the text, with no line breaks; "abc"
                    // becomes "YWJj".
                    oldPwd = Base64.encodeToString(oldPwd.getBytes(), Base64.NO_WRAP);// base64编码
                }
                if (TextUtils.isEmpty(newPwd)) {
                    ToastUtil.showToast(CardChangePwdActivity.this, R.string.error_empty_newPwd, Toast.LENGTH_SHORT);
                    new_pwd.requestFocus();
                    break;
                } else if (6 != newPwd.length()) {
                    ToastUtil.showToast(CardChangePwdActivity.this, R.string.error_empty_newPwd1, Toast.LENGTH_SHORT);
                    new_pwd.requestFocus();
                    break;
                }
                if (TextUtils.isEmpty(checkPwd)) {
                    ToastUtil.showToast(CardChangePwdActivity.this, R.string.error_empty_checkPwd, Toast.LENGTH_SHORT);
                    check_pwd.requestFocus();
                    break;
                }
                // Compared after trimming, so "123456" and " 123456" count as equal.
                if (!newPwd.equals(checkPwd)) {
                    ToastUtil.showToast(CardChangePwdActivity.this, R.string.error_empty_not_equal_pwd, Toast.LENGTH_SHORT);
                    check_pwd.requestFocus();
                    break;
                }

                hideSoftInput(new View[]{orgn_pwd, new_pwd, check_pwd});
                m_pDialog.show();

                // A card to be written only has its old password verified here; writing starts
                // after checkVerifyResult succeeds. The old password is encoded again in the same
                // way as above.
                if (!isOnlineCard) {
                    String orgPwd = orgn_pwd.getText().toString().trim();
                    orgPwd = Base64.encodeToString(orgPwd.getBytes(), Base64.NO_WRAP);
                    verifyPassword(orgPwd);
                    break;
                }

                CardChangePwdReq pwd = new CardChangePwdReq();
                // The online path sends the account id from HBApplication as ACCTVALUE, while the
                // card-write path in sendRandomforEncrypt sends the card number.
                String acctValue = HBApplication.getAccId();
                String acctType = cardInfo.getACCTTYPE();
                String orgId = HBApplication.getOrgId();
                newPwd = Base64.encodeToString(newPwd.getBytes(), Base64.NO_WRAP);// base64编码
                pwd.setACCTVALUE(acctValue);
                pwd.setACCTTYPE(acctType);
                pwd.setORGID(orgId);
                pwd.setOLDPWD(oldPwd);
                pwd.setNEWPWD(newPwd);
                Map<String, String> data = new HashMap<>();
                data.put("ACCTVALUE", acctValue);
                data.put("ACCTTYPE", acctType);
                data.put("ORGID", orgId);
                data.put("OLDPWD", oldPwd);
                data.put("NEWPWD", newPwd);
                // The map and the "update_consumePwd_url" value are packaged by GwUtil, and the
                // result is posted as the request body by chgCardPwd.
                String encJson = GwUtil.packageEncNew(ConfigUtil.getPropertiesURL(this, "update_consumePwd_url"), data);
                chgCardPwd(encJson);
                break;

            case R.id.header_white_btn_back:
                finish();
                break;
        }
    }

    /**
     * Cancels and clears both objects, so a second call does nothing; the watchdog task calls it
     * first thing when it runs.
     */
    private void stopTimer() {
        LogUtil.e("wz", "销毁timer");
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Posts the packaged body to REQURL plus the configured change-password path. On success the
     * dialog is hidden and checkChgResult decides the outcome. On failure a non-online card's
     * reader link is closed and the page closes without a result screen.
     */
    public void chgCardPwd(String reqParam) {
        AsyncHttpHelper.getInstance().post(this, HBApplication.REQURL + ConfigUtil.getPropertiesURL(this, "update_consumePwd_url"), reqParam,
                new HttpCallBack<UpdateNickNameRsp>() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, UpdateNickNameRsp response) {
                        if (m_pDialog != null && m_pDialog.isShowing()) {
                            m_pDialog.hide();
                        }
                        checkChgResult(response);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, UpdateNickNameRsp errorResponse) {
                        super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
                        if (m_pDialog != null && m_pDialog.isShowing()) {
                            m_pDialog.hide();
                        }
                        if (!cardType.equals("1")) {
                            HBApplication.mIcmLib.disConnect();
                        }
                        finish();
                    }
                });
    }

    /**
     * 判断修改密码结果
     *
     * @param pwdRsp
     */
    private void checkChgResult(UpdateNickNameRsp pwdRsp) {
        // Three outcomes. "AAAAAAA" opens the success screen with string_15, and both of its
        // branches do the same. Any other non-empty code shows the message it maps to and stays on
        // the page. An empty or null code opens the failure screen with string_16.
        String code = pwdRsp.getRETCODE();
        if ("AAAAAAA".equals(code)) {
            if (isOnlineCard) {
                if (m_pDialog != null && m_pDialog.isShowing()) {
                    m_pDialog.hide();
                }
                startActivity(OperationResultActivity.getIntent(this, getString(R.string.lable_password_modify), true, getString(R.string.string_15)));
                finish();
            } else {
                if (m_pDialog != null && m_pDialog.isShowing()) {
                    m_pDialog.hide();
                }
                startActivity(OperationResultActivity.getIntent(this, getString(R.string.lable_password_modify), true, getString(R.string.string_15)));
                finish();
            }

        } else if (!TextUtils.isEmpty(code)) {
            if (m_pDialog != null && m_pDialog.isShowing()) {
                m_pDialog.hide();
            }
            if (!isOnlineCard) {
                HBApplication.mIcmLib.disConnect();
            }

            // Shows a toast only when the code has a mapped message; an unknown code shows
            // nothing.
            String errorCode = SharedPreferencesUtil.getErrorCode(code);
            if (!TextUtils.isEmpty(errorCode)) {
                ToastUtil.showToast(CardChangePwdActivity.this, errorCode, Toast.LENGTH_SHORT);
            }
        } else {
            if (m_pDialog != null && m_pDialog.isShowing()) {
                m_pDialog.hide();
            }
            if (!isOnlineCard) {
                HBApplication.mIcmLib.disConnect();
            }
            startActivity(OperationResultActivity.getIntent(this, getString(R.string.lable_password_modify), false, getString(R.string.string_16)));
            finish();
        }
    }

    /**
     * 隐藏软键盘
     */
    public void hideSoftInput(View[] view) {
        // Hides the keyboard using each view's window token, so it closes whichever of the fields
        // opened it.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        for (int i = 0; i < view.length; i++) {
            imm.hideSoftInputFromWindow(view[i].getWindowToken(), 0);
        }
    }

    /**
     * For "手环" the APDU channel is opened first. The serial from cardInfo and the UID read under
     * the organisation's AID must both be non-empty and equal ignoring case; "0a1b" matches
     * "0A1B".
     */
    public void getRandom() {
        String AID = HBApplication.getOrgOfflineAID();
        LogUtil.e("xg", "AID :" + AID);

        m_pDialog.setTitle(R.string.updating_password);
        String cardMedia = cardInfo.getCARDMEDIA();
        if (cardMedia.equals("手环")) {
            BLEwatchOperatorImpl.getInstance(this).connectApdu();//连接apdu
        }
        String strSerialNO = cardInfo.getCARDSERIALNO();
        String strUid = readCard.getCardSerialNo(AID);
        if (!TextUtils.isEmpty(strSerialNO) && !TextUtils.isEmpty(strUid) && (strSerialNO.equalsIgnoreCase(strUid))) {
            String orgId = HBApplication.getOrgId();
            // Keeps the address under orgId plus the UID as read, so a later bracelet dialog finds
            // it as takeAddress; the dialog builds its key from the upper-cased serial.
            SharedPreferencesUtil.storageSP(SharedPreferencesUtil.ORGANDCARDNAME, orgId + strUid, address);
            // The card random fetched here is sent to the server to be encrypted for this card's
            // serial and number.
            String strRandom = readCard.getRandomNumber(AID);// 获取随机数

            sendRandomforEncrypt(strRandom, cardInfo.getCARDSERIALNO(), cardInfo.getCARDNO(), cardInfo.getACCTOLTYPE());
        } else {
            mHandler.sendEmptyMessage(48);
        }
    }

    /**
     * Builds the encryption request through EmptyCircleOperator, wraps it with url "getEnRandom"
     * and posts it to the "deposit_url" path. Only response code "B0000" goes on to the card
     * write; any other code opens the failure screen with string_16.
     */
    public void sendRandomforEncrypt(String strRandom, String cardSerialNo, String cardNo, String accountType) {
        EncryptRandomReq qReq = new EncryptRandomReq();
        EmptyCircleOperator eco = new EmptyCircleOperator(mContext);
        EncryptRandomReq enRandomReqJson = eco.getEnRandomJson(qReq, strRandom, cardSerialNo, cardNo);// 根据随机数获取随机数密文
        CommonInfoReq comReq = new CommonInfoReq();
        comReq.setParams(enRandomReqJson);
        comReq.setUrl("getEnRandom");
        Gson gson = new Gson();
        String jsonData = gson.toJson(comReq);

        AsyncHttpHelper.getInstance().post(mContext, HBApplication.REQURL + ConfigUtil.getPropertiesURL(mContext, "deposit_url"), jsonData,
                new HttpCallBack<EncryptRandomRsp>() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, EncryptRandomRsp response) {

                        String code = response.getRspnInfo().getCode();
                        LogUtil.e("xg", "加密随机数相应码code :" + code);
                        if (code.equals("B0000")) {
                            // 加密随机数
                            String enRandom = response.getEnCardRandom();
                            LogUtil.e("xg", "加密随机数enRandom :" + enRandom);
                            String newPwd = new_pwd.getText().toString().trim();
                            // The card receives the plain trimmed new password together with the
                            // encrypted random; only the server request below is Base64-encoded.
                            Boolean bRet = readCard.writeCardPwd(enRandom, newPwd);// 写卡
                            LogUtil.e("xg", "写卡片密码返回bRet :" + bRet);
                            // The terminal link is closed after the write, for every media type
                            // and whether or not the write succeeded.
                            HBApplication.mIcmLib.disConnect();

                            if (bRet) {
                                String orgPwd = orgn_pwd.getText().toString().trim();

                                CardChangePwdReq pwd = new CardChangePwdReq();
                                String acctValue = cardInfo.getCARDNO();
                                String acctType = cardInfo.getACCTTYPE();
                                String orgId = HBApplication.getOrgId();
                                orgPwd = Base64.encodeToString(orgPwd.getBytes(), Base64.NO_WRAP);// base64编码
                                newPwd = Base64.encodeToString(newPwd.getBytes(), Base64.NO_WRAP);// base64编码
                                pwd.setACCTVALUE(acctValue);
                                pwd.setACCTTYPE(acctType);
                                pwd.setORGID(orgId);
                                pwd.setOLDPWD(orgPwd);
                                pwd.setNEWPWD(newPwd);
                                // The request object goes through Gson into a Map<String, String>,
                                // so the map keys are the JSON names Gson gives CardChangePwdReq's
                                // fields; Gson leaves out null fields by default.
                                chgCardPwd(GwUtil.packageEncNew(ConfigUtil.getPropertiesURL(mContext, "update_consumePwd_url"),
                                        new Gson().<Map<String, String>>fromJson(new Gson().toJson(pwd), new TypeToken<Map<String, String>>() {}.getType())));
                            } else {
                                if (m_pDialog != null && m_pDialog.isShowing()) {
                                    m_pDialog.hide();
                                }
                                startActivity(OperationResultActivity.getIntent(CardChangePwdActivity.this, getString(R.string.lable_password_modify), false, getString(R.string.string_16)));
                                finish();
                            }
                        } else {
                            if (m_pDialog != null && m_pDialog.isShowing()) {
                                m_pDialog.hide();
                            }
                            startActivity(OperationResultActivity.getIntent(CardChangePwdActivity.this, getString(R.string.lable_password_modify), false, getString(R.string.string_16)));
                            finish();
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable throwable) {
                        // Network failure of the encryption request hides the dialog and closes
                        // the page without a result screen.
                        super.onFailure(statusCode, headers, responseBytes, throwable);

                        if (m_pDialog != null && m_pDialog.isShowing()) {
                            m_pDialog.hide();
                        }
                        finish();
                    }
                });

    }

    @SuppressLint("HandlerLeak")
    private void initReaderCardHandler() {
        NFChandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (isFinishing()) {
                    return;
                }
                super.handleMessage(msg);
                switch (msg.what) {
                    case MSG_CARD_FOUND:
                        if (nfcDialogShown) {
                            mHandler.sendEmptyMessage(1);
                        }
                        break;
                    case MSG_CONNECT_FAIL:
                        ToastUtil.showToast(mContext, "NFC连接失败", Toast.LENGTH_SHORT);
                        finish();
                        break;
                }
            }
        };
    }

    /**
     * Opens the device chooser with request code 128, which onActivityResult matches.
     */
    public void getBtAddress(){
        Intent serverIntent = new Intent(this, DeviceChooseActivity.class);
        startActivityForResult(serverIntent, 128);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.d(TAG, "=== onActivityResult resultCode ="+resultCode);
        switch (requestCode) {
            case 128:
                // Only result code 1 is acted on. The chosen address is then connected like a
                // saved default one, and any other result does nothing here.
                if(resultCode == 1){
                    deviceAddress = data.getExtras().getString(HBApplication.EXTRA_DEVICE_ADDRESS);
                    LogUtil.d(TAG,"=== strDevAddress "+deviceAddress);
                    // The chosen terminal is connected as a saved one is; connectCallback toasts
                    // and goes on with message 1.
                    HBApplication.mIcmLib.connect(mContext, 262144, 10, deviceAddress, new connectCallback());
                }
                break;

            default:
                break;
        }
    }

    /**
     * Builds the verification request from the card's number and holder name and the Base64 old
     * password, with ALLOWINIT set to "0".
     */
    private void verifyPassword(String password) {
        String cardno = cardInfo.getCARDNO();
        String customername = cardInfo.getCUSTOMERNAME();
        CardVerReq cardVReq = new CardVerReq();
        cardVReq.setACCNAME(customername);
        cardVReq.setCARDNO(cardno);
        cardVReq.setCONSUMEPWD(password);
        cardVReq.setALLOWINIT("0");
        verifyCard(cardVReq);
    }

    /**
     * Posts the request as Gson JSON to the "cardV_url" path. A network failure only hides the
     * dialog, leaving the form open for another try.
     */
    public void verifyCard(CardVerReq cardVReq) {
        Gson gson = new Gson();
        String reqParam = gson.toJson(cardVReq);
        AsyncHttpHelper.getInstance().post(mContext, HBApplication.REQURL + ConfigUtil.getPropertiesURL(mContext, "cardV_url"), reqParam,
                new HttpCallBack<CardVerRsp>() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, CardVerRsp response) {
                        checkVerifyResult(response);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, CardVerRsp errorResponse) {
                        super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
                        if (m_pDialog != null && m_pDialog.isShowing()) {
                            m_pDialog.hide();
                        }
                    }
                });
    }

    /**
     * An empty code shows null_card_pwd, and "AAAAAAA" moves on to reaching the card. "CAM0101"
     * and "CAM0102" report a wrong old password, and "CAM0103" shows reg_fail_default_card_pwd.
     * Any other code changes nothing and leaves the dialog showing.
     */
    private void checkVerifyResult(CardVerRsp cardVRsp) {
        String code = cardVRsp.getRETCODE();

        if (TextUtils.isEmpty(code)) {
            if (m_pDialog != null && m_pDialog.isShowing()) {
                m_pDialog.hide();
            }
            ToastUtil.showToast(mContext, R.string.null_card_pwd, Toast.LENGTH_SHORT);
        } else if (code.equals("AAAAAAA")) {
            if (m_pDialog != null) {
                m_pDialog.dismiss();
            }
            m_pDialog = new ICMProgressDialog(this);
            String cardMedia = cardInfo.getCARDMEDIA();
            if (cardMedia.equals("大卡")) {
                // Without NFC support the Bluetooth terminal dialog is used. With NFC supported
                // but switched off, nothing is shown here.
                if (!NFCUtils.isNFCSupported(this)) {
                    showTerminalDialog();
                } else {
                    if (NFCUtils.isNFCOpen(this)) {
                        showNFCdialog();
                        nfcDialogShown = true;
                    }
                }
            } else if (cardMedia.equals("手环")) {
                showBraceletDialog();
            } else if (cardMedia.equals("云卡")) {
                mHandler.sendEmptyMessage(1);
            }
        } else if (code.equals("CAM0101") || code.equals("CAM0102")) {
            if (m_pDialog != null && m_pDialog.isShowing()) {
                m_pDialog.hide();
            }
            ToastUtil.showToast(mContext, R.string.error_card_old_pwd, Toast.LENGTH_SHORT);
        } else if (code.equals("CAM0103")) {
            if (m_pDialog != null && m_pDialog.isShowing()) {
                m_pDialog.hide();
            }
            ToastUtil.showToast(mContext, R.string.reg_fail_default_card_pwd, Toast.LENGTH_SHORT);
        }
    }

    @SuppressLint("InflateParams")
    private void showTerminalDialog() {
        View terminalDialogView = LayoutInflater.from(this).inflate(R.layout.activity_card_reader, null);

        // tvTip and ivTip are inherited fields, set here to the views in this dialog.
        tvTip = (TextView) terminalDialogView.findViewById(R.id.tv_card_reader_tip);
        ivTip = (ImageView) terminalDialogView.findViewById(R.id.iv_card_reader_tip);

        TextView tvTitle = (TextView) terminalDialogView.findViewById(R.id.header_white_title);
        tvTitle.setText(getString(R.string.string_18));
        ImageView btn_back = (ImageView) terminalDialogView.findViewById(R.id.header_white_btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ivTip.setImageResource(R.drawable.img_terminal_reader);
        tvTip.setText(R.string.open_terminal_tip);
        Button start = (Button) terminalDialogView.findViewById(R.id.btn_card_ready);
        start.setVisibility(View.VISIBLE);
        terminalDialog = new Dialog(this, R.style.dialog);
        terminalDialog.setContentView(terminalDialogView);
        terminalDialog.show();
        // Stretches the dialog window to the full screen; it is called once the dialog is shown.
        terminalDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_pDialog.setTitle(R.string.connecting_bluetooth_terminal);
                m_pDialog.show();

                /**
                 * 从SP中获取连接地址
                 */
                String devices = PreferenceManager.getDefaultSharedPreferences(CardChangePwdActivity.this).getString("DEVICE", "");
                Gson gson = new Gson();

                if (devices == null || "".equals(devices)) {
                    getBtAddress();
                } else {
                    deviceList = gson.fromJson(devices, new TypeToken<LinkedList<DeviceInfo>>() {

                            }.getType());
                    for (int i = 0; i < deviceList.size(); i++) {
                        DeviceInfo savedDevice = deviceList.get(i);
                        if (savedDevice.isISDEFAULT()) {
                            deviceAddress = savedDevice.getADDRESS();
                            break;
                        }
                    }

                    LogUtil.d(TAG, "=== deviceAddress = " + deviceAddress);
                    m_pDialog.setTitle(R.string.connecting_bluetooth_terminal);

                    HBApplication.mIcmLib.connect(mContext, 262144, 10, deviceAddress, new connectCallback());
                }
            }
        });

    }

    @SuppressLint("InflateParams")
    private void showBraceletDialog() {
        View terminalDialogView = LayoutInflater.from(this).inflate(R.layout.activity_card_reader, null);

        tvTip = (TextView) terminalDialogView.findViewById(R.id.tv_card_reader_tip);
        ivTip = (ImageView) terminalDialogView.findViewById(R.id.iv_card_reader_tip);

        TextView tvTitle = (TextView) terminalDialogView.findViewById(R.id.header_white_title);
        tvTitle.setText(getString(R.string.string_18));
        ImageView btn_back = (ImageView) terminalDialogView.findViewById(R.id.header_white_btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ivTip.setImageResource(R.drawable.img_card_reader_hand);
        tvTip.setText(R.string.open_bracelet_tip);
        Button start = (Button) terminalDialogView.findViewById(R.id.btn_card_ready);
        start.setText(R.string.start_connect_bracelet);
        start.setVisibility(View.VISIBLE);
        braceletDialog = new Dialog(this, R.style.dialog);
        braceletDialog.setContentView(terminalDialogView);
        braceletDialog.show();
        braceletDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        start.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onClick(View view) {
                m_pDialog.setTitle(R.string.connecting_bluetooth_terminal);
                m_pDialog.show();
                String orgId = HBApplication.getOrgId();
                String cardserialno = cardInfo.getCARDSERIALNO();
                // The key is orgId plus the upper-cased serial; serial "0a1b" with org "X" reads
                // key "X0A1B".
                cardserialno = cardserialno.toUpperCase();
                takeAddress = SharedPreferencesUtil.takeSP(SharedPreferencesUtil.ORGANDCARDNAME, orgId + cardserialno);
                LogUtil.e("wz", "takeAddress :" + takeAddress);
                //初始化蓝牙
                BLEwatchOperatorImpl.getInstance(mContext).init(mContext);

                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                    //开始扫描手环设备
                    BLEwatchOperatorImpl.getInstance(mContext).scanBLE(scanBLECallback, mContext, cardInfo);
                    if (!TextUtils.isEmpty(takeAddress)) {
                        timer = new Timer();
                        // Runs once on the Timer's thread. If the last scanned address is empty or
                        // is not the bound one, the scan stops, the toast is posted to the UI
                        // thread and the page finishes.
                        timerTask = new TimerTask() {

                            @Override
                            public void run() {
                                stopTimer();
                                // Scanning only other devices leaves address set to one of them,
                                // for example "X" while takeAddress is "Y", so this still counts
                                // as failure.
                                if (TextUtils.isEmpty(address) || !address.equals(takeAddress)) {
                                    BLEwatchOperatorImpl.getInstance(mContext).stopScanBLE();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (m_pDialog != null && m_pDialog.isShowing()) {
                                                m_pDialog.hide();
                                            }
                                            ToastUtil.showToast(mContext, R.string.bracelet_connect_failure, Toast.LENGTH_SHORT);
                                        }
                                    });
                                    finish();
                                }
                            }
                        };
                        // The task fires once, 10 × 1000 = 10000 ms after the scan starts; with no
                        // bound address no watchdog is set.
                        timer.schedule(timerTask, 10 * 1000);
                    }

                } else {
                    ToastUtil.showToast(CardChangePwdActivity.this, "蓝牙没有开启，请开启本机蓝牙", Toast.LENGTH_SHORT);
                    finish();
                }
            }
        });
    }

    /**
     * Result of both terminal connects and the bracelet connect. Error code 0 toasts and posts
     * message 1, so the card write continues on the main thread. Any other code hides the dialog,
     * toasts and closes the page.
     */
    public class connectCallback implements IUKeyInterface_HB.OnSafeCallback<String> {

        @Override
        public void onResult(int errorCode, String result) {
            LogUtil.e("CardChangePwdActivity","=== connectCallback errorCode :"+errorCode);
            if (errorCode == 0) {
                ToastUtil.showToast(mContext,"连接成功",Toast.LENGTH_SHORT);
                mHandler.sendEmptyMessage(1);
            } else {
                if (m_pDialog != null && m_pDialog.isShowing()) {
                    m_pDialog.hide();
                }
                ToastUtil.showToast(mContext,"连接失败，请确认支付终端开机并重试",Toast.LENGTH_SHORT);
                finish();
            }
        }

    }
}
