/*
 * Lists the changes that can be made to a card received in the "cardInfo" extra and opens the
 * matching screen for each. getListData builds the rows: a single limit entry when the card's
 * CARDMEDIA is empty or the main-account value, otherwise password, limit and nickname entries in
 * that order. The click listener maps row positions to screens using the same media test and
 * passes the current cardInfo along. Screens started with a request code may return an updated
 * card, which onActivityResult stores for later launches.
 */
package com.seltarix.icm.csdlxy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltarix.icm.csdlxy.R;
import com.seltarix.icm.csdlxy.adapter.CardModifyListViewAdapter;
import com.seltarix.icm.csdlxy.bean.CardInfo;
import com.seltarix.icm.csdlxy.control.MyListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CardModifyActivity extends BaseActivity {
    private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    private MyListView myListView;
    private ImageView btnBack;
    private CardInfo cardInfo;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_modify);
        TextView tvTitle = (TextView) findViewById(R.id.header_white_title);
        tvTitle.setText(R.string.cardModify_title);
        btnBack = (ImageView) findViewById(R.id.header_white_btn_back);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The extra must be present; the title switches to the account-modification text when
        // CARDMEDIA is empty or equals the lable_card_account string.
        cardInfo = (CardInfo) getIntent().getSerializableExtra("cardInfo");
        String cardMedia = cardInfo.getCARDMEDIA();
        if ("".equals(cardMedia) || getString(R.string.lable_card_account).equals(cardMedia)) {
            tvTitle.setText(getString(R.string.lable_account_modify));
        }
        init();


    }

    public void onResume() {
        super.onResume();
    }

    private void init() {

        // Cleared first so the list holds only the rows getListData adds.
        list.clear();
        getListData();
        // Media is read once here; dispatch keeps using this value even after onActivityResult
        // replaces cardInfo.
        String CARDMEDIA = cardInfo.getCARDMEDIA();
        myListView = (MyListView) findViewById(R.id.card_modify_listview);
        CardModifyListViewAdapter mAdapter = new CardModifyListViewAdapter(this, list);
        myListView.setAdapter(mAdapter);
        myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A one-row list holds only the limit entry, so any click opens the limit screen
                // with request code 0, and this screen closes right after starting it.
                if (list.size() == 1) {
                    Intent limitIntent = new Intent(CardModifyActivity.this, CardChgCosumeLimitActivity.class);
                    limitIntent.putExtra("cardInfo", cardInfo);
                    startActivityForResult(limitIntent, position);
                    finish();
                } else {
                    // With three rows, position 0 opens the password screen without awaiting a
                    // result, position 1 opens the limit screen with request code 1, and position
                    // 2 opens the nickname screen with request code 2.
                    if (position == 0) {
                        Intent pwdIntent = new Intent(CardModifyActivity.this, CardChangePwdActivity.class);
                        pwdIntent.putExtra("cardInfo", cardInfo);
                        startActivity(pwdIntent);
                    }
                    if (position == 1) {
                        Intent limitIntent = new Intent(CardModifyActivity.this, CardChgCosumeLimitActivity.class);
                        limitIntent.putExtra("cardInfo", cardInfo);
                        startActivityForResult(limitIntent, position);
                    }
                    if (!CARDMEDIA.equals("主账户") && !"".equals(CARDMEDIA)) {
                        if (position == 2) {
                            Intent nicknameIntent = new Intent(CardModifyActivity.this, CardChangeNameActivity.class);
                            nicknameIntent.putExtra("cardInfo", cardInfo);
                            startActivityForResult(nicknameIntent, position);
                        }
                        if (position == 3) {
                            Intent bindCardIntent = new Intent(CardModifyActivity.this, CardOpenAgreeQCActivity.class);
                            bindCardIntent.putExtra("cardInfo", cardInfo);
                            startActivityForResult(bindCardIntent, position);
                        }
                    } else {
                        if (position == 2) {
                            Intent bindCardIntent = new Intent(CardModifyActivity.this, CardOpenAgreeQCActivity.class);
                            bindCardIntent.putExtra("cardInfo", cardInfo);
                            startActivityForResult(bindCardIntent, position);
                        }
                    }
                }
            }
        });
    }

    private void getListData() {
        String CARDMEDIA = cardInfo.getCARDMEDIA();
        int iconx = R.drawable.ico_more;
        // The map first holds the limit entry; for other media it is removed and the same map
        // object is rewritten as the password entry, giving password, limit, nickname. For
        // example, CARDMEDIA "" leaves just one limit row.
        Map<String, Object> map = new HashMap<String, Object>();

        /**
         * 1,判断CardMedia 2,判断画面结构
         */
        map.put("image", R.drawable.cosume_limit_modify);
        map.put("iconName", this.getString(R.string.lable_limit_modify));
        map.put("iconx", R.drawable.ico_more);
        list.add(map);
        if (!CARDMEDIA.equals("主账户") && !"".equals(CARDMEDIA)) {
            list.remove(0);
            map.put("image", R.drawable.cosume_pwd_modify);
            map.put("iconName", this.getString(R.string.lable_password_modify));
            map.put("iconx", iconx);
            list.add(map);
            Map<String, Object> limitItem = new HashMap<String, Object>();
            limitItem.put("image", R.drawable.cosume_limit_modify);
            limitItem.put("iconName", this.getString(R.string.lable_limit_modify));
            limitItem.put("iconx", R.drawable.ico_more);
            list.add(limitItem);
            Map<String, Object> nicknameItem = new HashMap<String, Object>();
            nicknameItem.put("image", R.drawable.card_nickname_modify);
            nicknameItem.put("iconName", this.getString(R.string.lable_cardname_modify));
            nicknameItem.put("iconx", iconx);
            list.add(nicknameItem);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 1 to 3 returning data replace cardInfo, so the next screen opened from
        // this list receives the changed card; the password screen and the single-row limit launch
        // never return here.
        if (requestCode == 1 && data != null) {
            cardInfo = (CardInfo) data.getSerializableExtra("cardInfo");
        }
        if (requestCode == 2 && data != null) {
            cardInfo = (CardInfo) data.getSerializableExtra("cardInfo");
        }
        if (requestCode == 3 && data != null) {
            cardInfo = (CardInfo) data.getSerializableExtra("cardInfo");
        }
    }

}
