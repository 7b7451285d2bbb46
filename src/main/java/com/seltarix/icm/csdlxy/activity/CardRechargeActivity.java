/*
 * Base single-card page. It reads the CardInfo extra, sets the title from title(), and shows the
 * card number with its nickname, or its media type when the nickname is empty. It also shows the
 * balance formatted by StringUtil. Subclasses override title() and build on cardInfo and tvTip
 * once super.onCreate returns.
 */
package com.seltarix.icm.csdlxy.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.seltarix.icm.csdlxy.R;
import com.seltarix.icm.csdlxy.bean.CardInfo;
import com.seltarix.icm.csdlxy.util.StringUtil;

/**
 * 卡充值：显示所选的卡（卡号、余额）；其它单卡页面在此基础上加各自的操作
 */
public class CardRechargeActivity extends BaseActivity {

    protected CardInfo cardInfo;
    protected TextView tvTip;

    /**
     * Subclasses override this. It is read during onCreate, before any subclass code placed after
     * super.onCreate has run.
     */
    protected int title() {
        return R.string.lable_card_charge;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_info);
        ((TextView) findViewById(R.id.header_white_title)).setText(title());
        findViewById(R.id.header_white_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        cardInfo = (CardInfo) getIntent().getSerializableExtra("cardInfo");
        // Left protected so subclasses can write their own prompt into it after super.onCreate.
        tvTip = (TextView) findViewById(R.id.card_info_tip);
        String name = TextUtils.isEmpty(cardInfo.getCARDNNAME()) ? cardInfo.getCARDMEDIA() : cardInfo.getCARDNNAME();
        ((TextView) findViewById(R.id.card_info_no)).setText(getString(R.string.lable_card_no_text, cardInfo.getCARDNO(), name));
        ((TextView) findViewById(R.id.card_info_balance)).setText(getString(R.string.lable_coin, StringUtil.convertString(cardInfo.getCARDBALANCE())));
    }
}
