/*
 * Shows a full-width popup that asks for a card's consumption password and hands the password to
 * the caller only after the server accepts it. The confirm button passes non-empty input to
 * verify, which posts a card verification request as JSON. The success return code calls the
 * callback with true; any other code clears the field and shows a message, and a network failure
 * only shows a toast. The callback therefore never receives false here, and the window stays open
 * after success unless the callback dismisses it.
 */
package com.seltarix.icm.csdlxy.activity;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.google.gson.Gson;
import com.seltarix.icm.csdlxy.HBApplication;
import com.seltarix.icm.csdlxy.R;
import com.seltarix.icm.csdlxy.bean.CardInfo;
import com.seltarix.icm.csdlxy.entity.req.CardVerReq;
import com.seltarix.icm.csdlxy.entity.resp.CardVerRsp;
import com.seltarix.icm.csdlxy.util.AsyncHttpHelper;
import com.seltarix.icm.csdlxy.util.ConfigUtil;
import com.seltarix.icm.csdlxy.util.HttpCallBack;
import com.seltarix.icm.csdlxy.util.SharedPreferencesUtil;
import com.seltarix.icm.csdlxy.util.ToastUtil;

import cz.msebera.android.httpclient.Header;

/**
 * 卡片消费密码输入框：密码经服务器校验正确后才回调
 */
public class PasswordPopupWindow extends PopupWindow {

    /**
     * Receives the outcome of the check; in this class it is called only after the server returns
     * the success code.
     */
    public interface PwdVerifyCallback {
        void onResult(boolean isCorrect, CardInfo cardInfo, String password);
    }

    private final Activity context;
    private final CardInfo cardInfo;
    private final PwdVerifyCallback callback;
    private final EditText etPwd;

    /**
     * The last super argument makes the popup focusable so the password field can take keyboard
     * input; the layout is inflated with no parent because the popup supplies its own window.
     */
    public PasswordPopupWindow(Activity context, CardInfo cardInfo, PwdVerifyCallback callback) {
        super(LayoutInflater.from(context).inflate(R.layout.popup_card_password, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.context = context;
        this.cardInfo = cardInfo;
        this.callback = callback;
        View view = getContentView();
        etPwd = (EditText) view.findViewById(R.id.card_pwd_edit);
        view.findViewById(R.id.card_pwd_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        view.findViewById(R.id.card_pwd_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed before the empty check, so input of only spaces counts as empty and
                // never reaches the server.
                String password = etPwd.getText().toString().trim();
                if (TextUtils.isEmpty(password)) {
                    ToastUtil.showToast(PasswordPopupWindow.this.context, R.string.string_pay_pwd_empty, Toast.LENGTH_SHORT);
                } else {
                    verify(password);
                }
            }
        });
    }

    private void verify(final String password) {
        CardVerReq req = new CardVerReq();
        req.setACCNAME(cardInfo.getCUSTOMERNAME());
        req.setCARDNO(cardInfo.getCARDNO());
        // Base64 of the password's bytes in the platform default charset, with NO_WRAP so no line
        // break lands inside the JSON value.
        req.setCONSUMEPWD(Base64.encodeToString(password.getBytes(), Base64.NO_WRAP));
        req.setALLOWINIT("0");
        AsyncHttpHelper.getInstance().post(context, HBApplication.REQURL + ConfigUtil.getPropertiesURL(context, "cardV_url"),
                new Gson().toJson(req), new HttpCallBack<CardVerRsp>() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, CardVerRsp response) {
                        if ("AAAAAAA".equals(response.getRETCODE())) {
                            callback.onResult(true, cardInfo, password);
                        } else {
                            // A message stored for this return code wins, and an empty lookup
                            // falls back to the built-in wrong-password text. The field is cleared
                            // so the next try starts empty.
                            String msg = SharedPreferencesUtil.getErrorCode(response.getRETCODE());
                            etPwd.setText("");
                            ToastUtil.showToast(context, TextUtils.isEmpty(msg) ? context.getString(R.string.lable_card_pwd_wrong) : msg, Toast.LENGTH_SHORT);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, CardVerRsp errorResponse) {
                        super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
                        ToastUtil.showToast(context, R.string.net_error, Toast.LENGTH_SHORT);
                    }
                });
    }
}
