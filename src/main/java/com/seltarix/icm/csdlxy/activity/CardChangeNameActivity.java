/*
 * Renames a card. onCreate takes the CardInfo passed under the "cardInfo" extra and shows its
 * current nickname. Tapping save trims the new name, builds a JSON body with the organisation,
 * card number, account type and name, and posts it. On the success code, the local CardInfo takes
 * the name and goes back to the caller with RESULT_OK. Other codes show a mapped message if one
 * exists, and a network failure only closes the dialog.
 */
package com.seltarix.icm.csdlxy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.seltarix.icm.csdlxy.HBApplication;
import com.seltarix.icm.csdlxy.R;
import com.seltarix.icm.csdlxy.bean.CardInfo;
import com.seltarix.icm.csdlxy.control.ICMProgressDialog;
import com.seltarix.icm.csdlxy.entity.resp.UpdateNickNameRsp;
import com.seltarix.icm.csdlxy.util.AsyncHttpHelper;
import com.seltarix.icm.csdlxy.util.ConfigUtil;
import com.seltarix.icm.csdlxy.util.HttpCallBack;
import com.seltarix.icm.csdlxy.util.SharedPreferencesUtil;
import com.seltarix.icm.csdlxy.util.ToastUtil;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.Map;

/**
 * 修改卡片昵称，成功后把新的cardInfo返回给调用者
 */
public class CardChangeNameActivity extends BaseActivity implements View.OnClickListener {

    private EditText cardNickname;
    private CardInfo cardInfo;
    private ICMProgressDialog m_pDialog;
    /**
     * Saved at click time, so the success callback writes the same trimmed value that was sent.
     */
    private String name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_change_name);
        ((TextView) findViewById(R.id.header_white_title)).setText(R.string.lable_cardname_modify);
        ImageView btnBack = (ImageView) findViewById(R.id.header_white_btn_back);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(this);
        m_pDialog = new ICMProgressDialog(this);
        m_pDialog.setTitle(R.string.progress_dialog_verify);
        // The caller must pass a CardInfo under "cardInfo", because it is dereferenced on the next
        // lines.
        cardInfo = (CardInfo) getIntent().getSerializableExtra("cardInfo");
        cardNickname = (EditText) findViewById(R.id.card_nickname);
        cardNickname.setText(cardInfo.getCARDNNAME());
        ((Button) findViewById(R.id.btn_save_card_nickname)).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed with the page so it is not left attached to a finished window.
        if (m_pDialog != null) {
            m_pDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_save_card_nickname:
                name = cardNickname.getText().toString().trim();
                // Input made only of whitespace trims to empty and is rejected before any request
                // is sent.
                if (TextUtils.isEmpty(name)) {
                    ToastUtil.showToast(this, R.string.error_empty_card_nickname, Toast.LENGTH_SHORT);
                    break;
                }
                Map<String, String> map = new HashMap<String, String>();
                map.put("ORGID", HBApplication.getOrgId());
                map.put("CARDNO", cardInfo.getCARDNO());
                map.put("ACCTTYPE", cardInfo.getACCTTYPE());
                map.put("CARDNNAME", name);
                // Gson turns the map into a flat JSON object of four string fields.
                chgCardName(new Gson().toJson(map));
                break;
            case R.id.header_white_btn_back:
                finish();
                break;
        }
    }

    private void chgCardName(String reqParam) {
        m_pDialog.show();
        AsyncHttpHelper.getInstance().post(this, HBApplication.REQURL + ConfigUtil.getPropertiesURL(this, "updateCardName_url"), reqParam,
                new HttpCallBack<UpdateNickNameRsp>() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, UpdateNickNameRsp response) {
                        // The dialog is hidden rather than dismissed, so the same object can be
                        // shown again for a retry.
                        if (m_pDialog != null && m_pDialog.isShowing()) {
                            m_pDialog.hide();
                        }
                        String code = response.getRETCODE();
                        // Only this return code counts as success. The edited CardInfo goes back
                        // under the same extra key, so the caller can replace its copy.
                        if ("AAAAAAA".equals(code)) {
                            cardInfo.setCARDNNAME(name);
                            ToastUtil.showToast(CardChangeNameActivity.this, R.string.update_card_nickname_success, Toast.LENGTH_SHORT);
                            Intent intent = new Intent();
                            intent.putExtra("cardInfo", cardInfo);
                            setResult(RESULT_OK, intent);
                            finish();
                        } else if (!TextUtils.isEmpty(SharedPreferencesUtil.getErrorCode(code))) {
                            // Other codes are looked up in the stored error table. A code with no
                            // entry leaves the page silent, with the dialog already hidden.
                            ToastUtil.showToast(CardChangeNameActivity.this, SharedPreferencesUtil.getErrorCode(code), Toast.LENGTH_SHORT);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, UpdateNickNameRsp errorResponse) {
                        // The base handler runs first, then the dialog closes. No toast is shown
                        // on this path.
                        super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
                        if (m_pDialog != null && m_pDialog.isShowing()) {
                            m_pDialog.hide();
                        }
                    }
                });
    }
}
