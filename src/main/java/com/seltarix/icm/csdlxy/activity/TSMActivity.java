/*
 * Reuses the card recharge screen to cancel a card when started with tag 2. For that tag it
 * changes the tip and shows a cancel button. Tapping it posts the card number, the Base64 password
 * from the "password" extra and the organisation id. Either outcome opens OperationResultActivity
 * and closes this screen.
 */
package com.seltarix.icm.csdlxy.activity;

import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;

import com.seltarix.icm.csdlxy.HBApplication;
import com.seltarix.icm.csdlxy.R;
import com.seltarix.icm.csdlxy.entity.resp.BaseRsp;
import com.seltarix.icm.csdlxy.sm.GwUtil;
import com.seltarix.icm.csdlxy.util.AsyncHttpHelper;
import com.seltarix.icm.csdlxy.util.ConfigUtil;
import com.seltarix.icm.csdlxy.util.HttpCallBack;

import java.util.HashMap;
import java.util.Map;

import cz.msebera.android.httpclient.Header;

/**
 * 卡片注销（tag 2）：用已校验的消费密码向服务器注销所选的卡
 */
public class TSMActivity extends CardRechargeActivity {

    @Override
    protected int title() {
        return R.string.lable_card_destroy1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any other tag leaves the screen as the superclass built it, with no cancel button.
        if (getIntent().getIntExtra("tag", 0) != 2) {
            return;
        }
        tvTip.setText(R.string.lable_cancel_card_tip);
        Button cancel = (Button) findViewById(R.id.card_info_btn);
        cancel.setText(R.string.lable_card_cancel);
        cancel.setVisibility(View.VISIBLE);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelCard(getIntent().getStringExtra("password"));
            }
        });
    }

    private void cancelCard(String password) {
        Map<String, String> jsonMap = new HashMap<>();
        jsonMap.put("CARDNO", cardInfo.getCARDNO());
        jsonMap.put("PASSWORD", Base64.encodeToString(password.getBytes(), Base64.NO_WRAP));
        jsonMap.put("ORGID", HBApplication.getOrgId());
        String key = ConfigUtil.getPropertiesURL(this, "card_cancel_url");
        // The same property key selects the URL and is passed with the field map to
        // GwUtil.packageEncNew.
        AsyncHttpHelper.getInstance().post(this, HBApplication.REQURL + key, GwUtil.packageEncNew(key, jsonMap), new HttpCallBack<BaseRsp>() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, BaseRsp response) {
                // Any return code other than the success code counts as a failed cancellation, the
                // same as a network failure.
                done("AAAAAAA".equals(response.getRETCODE()));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseRsp errorResponse) {
                super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
                done(false);
            }
        });
    }

    private void done(boolean success) {
        startActivity(OperationResultActivity.getIntent(this, getString(R.string.lable_card_destroy1), success,
                getString(success ? R.string.lable_card_cancel_success : R.string.lable_card_cancel_fail)));
        // Finished after starting the result screen, so back from it skips this one.
        finish();
    }
}
