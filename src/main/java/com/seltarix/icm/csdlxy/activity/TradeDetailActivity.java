/*
 * Fills the trade detail screen from the intent. The "map" extra supplies the amount, which goes
 * to its own view. Its remark, merchant, terminal, date with time and entry date are formatted
 * into one text block. The "ACCTTYPE" extra decides whether a card number line is added.
 */
package com.seltarix.icm.csdlxy.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.seltarix.icm.csdlxy.R;

import java.util.HashMap;

/**
 * 交易详情：交易列表中一行的全部内容；卡片账户（ACCTTYPE 0）另显示卡号
 */
public class TradeDetailActivity extends BaseActivity {

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trade_detail);
        ((TextView) findViewById(R.id.header_white_title)).setText(R.string.lable_trade_detail);
        findViewById(R.id.header_white_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The sender must put a HashMap<String, String> under "map"; the cast cannot be checked,
        // which is why onCreate carries the suppression.
        HashMap<String, String> map = (HashMap<String, String>) getIntent().getSerializableExtra("map");
        ((TextView) findViewById(R.id.trade_detail_amount)).setText(map.get("amount"));
        String text = getString(R.string.lable_trade_detail_text, map.get("remark"), map.get("merchantN"), map.get("termName"),
                map.get("date") + " " + map.get("time"), map.get("enterDate"));
        // Calling equals on the literal keeps a missing ACCTTYPE extra a plain false.
        if ("0".equals(getIntent().getStringExtra("ACCTTYPE"))) {
            text += "\n" + getString(R.string.lable_trade_detail_card, map.get("cardNo"));
        }
        ((TextView) findViewById(R.id.trade_detail_text)).setText(text);
    }
}
