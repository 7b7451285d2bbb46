/*
 * Shows the details of the user's main card. On creation the screen binds its views, then posts a
 * card-list query for the current account and organisation. It picks the entry whose ACCTTYPE is
 * "1" and hands it to setData, which writes number, name, certificate, organisation, balances,
 * limits and bank account into the views, showing or hiding rows by the card's ACCTOLTYPE and
 * SIGNSTATE. A reply with another return code, or with no main card, ends in a toast, and the
 * missing-card case also closes the screen.
 */
package com.seltarix.icm.csdlxy.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.seltarix.icm.csdlxy.HBApplication;
import com.seltarix.icm.csdlxy.R;
import com.seltarix.icm.csdlxy.bean.CardInfo;
import com.seltarix.icm.csdlxy.bean.UserInfo;
import com.seltarix.icm.csdlxy.entity.req.CardListInfoReq;
import com.seltarix.icm.csdlxy.entity.resp.CardListInfoRsp;
import com.seltarix.icm.csdlxy.util.AsyncHttpHelper;
import com.seltarix.icm.csdlxy.util.ConfigUtil;
import com.seltarix.icm.csdlxy.util.HttpCallBack;
import com.seltarix.icm.csdlxy.util.SharedPreferencesUtil;
import com.seltarix.icm.csdlxy.util.ToastUtil;

import cz.msebera.android.httpclient.Header;

import java.text.DecimalFormat;
import java.util.List;

public class CardDataAppActivity extends BaseActivity implements View.OnClickListener {

    private ImageView header_white_btn_back;

    private TextView header_white_title;

    /**
     * Value views that setData fills from the main card, the organisation name and the stored
     * login info.
     */
    private TextView tv_cardnum, tv_certificate_num, tv_name, tv_mechanism, tv_balance, tv_quota, tv_limit_day, tv_accounts, tv_accid;

    private TextView tv_card_name, tv_card_media;

    private TextView tv_separator_cardNum, tv_separator_cardNickName;

    private TextView tv_line_day, tv_line_day1, tv_card_money;

    /**
     * Card-number row container, hidden together with the nickname row when ACCTOLTYPE is "00".
     */
    private RelativeLayout tv_cardum_t;

    private RelativeLayout tv_accid_t, tv_card_name_t;

    /**
     * Rows whose backgrounds setData recolours when the bank account row is hidden.
     */
    private RelativeLayout rlBalance, rl_quota, rl_day, onLineLayout;

    private RelativeLayout rl_card_media, rl_certificate_num, rl_mechanism, rl_name, rl_accounts;
    private View rlAccountsLine;
    private TextView tvSubsidyWallet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_data_for_app);
        header_white_btn_back = (ImageView) findViewById(R.id.header_white_btn_back);
        header_white_title = (TextView) findViewById(R.id.header_white_title);
        // The title and back button are set before loading, so they are in place whatever the
        // reply.
        header_white_title.setText(getString(R.string.string_card_see));
        header_white_btn_back.setOnClickListener(this);
        tv_cardum_t = (RelativeLayout) findViewById(R.id.tv_cardum_t);
        tv_cardnum = (TextView) findViewById(R.id.tv_cardnum);
        tv_certificate_num = (TextView) findViewById(R.id.tv_certificate_num);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_mechanism = (TextView) findViewById(R.id.tv_mechanism);
        tv_balance = (TextView) findViewById(R.id.tv_balance);
        lable_balance = (TextView) findViewById(R.id.lable_balance);
        tv_accid = (TextView) findViewById(R.id.tv_accid);
        tv_quota = (TextView) findViewById(R.id.tv_quota);
        tv_limit_day = (TextView) findViewById(R.id.tv_limit_day);
        tv_accounts = (TextView) findViewById(R.id.tv_accounts);
        tv_card_name = (TextView) findViewById(R.id.tv_card_name);
        tv_card_name_t = (RelativeLayout) findViewById(R.id.tv_card_name_t);
        tv_card_media = (TextView) findViewById(R.id.tv_card_media);
        onLineLayout = (RelativeLayout) findViewById(R.id.online_layout);
        tv_separator_cardNum = (TextView) findViewById(R.id.tv_separater_cardnum);
        tv_separator_cardNickName = (TextView) findViewById(R.id.tv_separater_cardnickname);
        rlBalance = (RelativeLayout) findViewById(R.id.rl_balance);
        tv_line_day = (TextView) findViewById(R.id.tv_line_day);
        rl_quota = (RelativeLayout) findViewById(R.id.rl_quota);
        rl_day = (RelativeLayout) findViewById(R.id.rl_day);
        tv_line_day1 = (TextView) findViewById(R.id.tv_line_day1);
        tv_card_money = (TextView) findViewById(R.id.tv_card_money);
        rl_card_media = (RelativeLayout) findViewById(R.id.rl_card_media);
        rl_certificate_num = (RelativeLayout) findViewById(R.id.rl_certificate_num);
        rl_mechanism = (RelativeLayout) findViewById(R.id.rl_mechanism);
        rl_name = (RelativeLayout) findViewById(R.id.rl_name);
        tv_accid_t = (RelativeLayout) findViewById(R.id.tv_accid_t);
        rl_accounts = (RelativeLayout) findViewById(R.id.rl_accounts);
        tvSubsidyWallet = (TextView) findViewById(R.id.tvSubsidyWallet);
        rlAccountsLine = findViewById(R.id.rlAccountsLine);
        // Runs only after every view above is bound, because setData writes into all of them.
        loadData();
    }


    //查询卡列表，取主账户卡资料
    private void loadData() {
        // The query names the logged-in account and organisation from application state and sets
        // QUERYHCEPARAM to false.
        String accId = HBApplication.getAccId();
        CardListInfoReq cardListReq = new CardListInfoReq();
        Gson gson = new Gson();
        cardListReq.setACCID(accId);
        cardListReq.setORGID(HBApplication.getOrgId());
        cardListReq.setQUERYHCEPARAM(false);
        String req = gson.toJson(cardListReq);
        // Posts the JSON body to REQURL plus the path read from the "cardList_url" config
        // property; the callback receives the reply parsed as CardListInfoRsp.
        AsyncHttpHelper.getInstance().post(this,
                HBApplication.REQURL + ConfigUtil.getPropertiesURL(this, "cardList_url"), req,
                new HttpCallBack<CardListInfoRsp>() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String jsonStr, CardListInfoRsp response) {
                        String retcode = response.getRETCODE();
                        CardInfo cardInfoMain = null;
                        // The card list is read only when the return code equals "AAAAAAA"; any
                        // other code shows the search-failed toast and leaves the screen as laid
                        // out.
                        if (retcode.equals("AAAAAAA")) {
                            List<CardInfo> list = response.getRESLIST();
                            // If several entries have ACCTTYPE "1", the last one wins; if none
                            // does, cardInfoMain stays null and setData toasts and closes the
                            // screen.
                            for (CardInfo cardInfo : list) {
                                String type = cardInfo.getACCTTYPE();
                                if ("1".equals(type)) {
                                    cardInfoMain = cardInfo;
                                }
                            }
                            setData(cardInfoMain);
                        } else {
                            ToastUtil.showToast(CardDataAppActivity.this, R.string.error_search_card_failure, Toast.LENGTH_SHORT);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable exception, String jsonStr, CardListInfoRsp response) {
                        // Failure is left to HttpCallBack's default handling; this screen adds no
                        // toast of its own.
                        super.onFailure(statusCode, headers, exception, jsonStr, response);
                    }
                });
    }


    private TextView lable_balance;

    /**
     * Fills every field from the main card. Any exception inside, such as an empty sub-card list
     * or an amount that is not numeric, stops the filling at that point, so later fields keep
     * their layout defaults, and the search-failed toast is shown.
     */
    public void setData(CardInfo cardinfo) {
        try {
            if (cardinfo == null) {
                ToastUtil.showToast(this, getString(R.string.lable_card_detial_fail), Toast.LENGTH_SHORT);
                finish();
                return;
            }
            // The first entry of the main card's own sub-list is read as the subsidy wallet shown
            // in tvSubsidyWallet.
            CardInfo subsidyCard = cardinfo.getList().get(0);
            String type = cardinfo.getACCTOLTYPE();
            // ACCTOLTYPE "00" hides the nickname and number rows and shows the card-number
            // separator in place of the nickname one; other types show the number and the
            // nickname, or a placeholder when the nickname is empty.
            if ("00".equals(type)) {
                tv_card_name_t.setVisibility(View.GONE);
                tv_cardum_t.setVisibility(View.GONE);
                tv_separator_cardNum.setVisibility(View.VISIBLE);
                tv_separator_cardNickName.setVisibility(View.GONE);
                tv_cardnum.setText(cardinfo.getCARDNO());
            } else {
                tv_cardnum.setText(cardinfo.getCARDNO());
                if (TextUtils.isEmpty(cardinfo.getCARDNNAME())) {
                    tv_card_name.setText(R.string.card_name_unset);
                } else {
                    tv_card_name.setText(cardinfo.getCARDNNAME());
                }

            }

            String SIGNSTATE = cardinfo.getSIGNSTATE();
            // SIGNSTATE "2" shows the bank account row and its divider; any other value hides that
            // row and resets the backgrounds so the organisation, balance, quota, daily-limit and
            // online rows alternate light gray and white.
            if ("2".equals(SIGNSTATE)) {
                rl_accounts.setVisibility(View.VISIBLE);
                rlAccountsLine.setVisibility(View.VISIBLE);
            } else {
                rl_accounts.setVisibility(View.GONE);
                rl_mechanism.setBackgroundColor(getResources().getColor(R.color.color_bg_light_gray));
                rlBalance.setBackgroundColor(getResources().getColor(R.color.color_bg_white));
                rl_quota.setBackgroundColor(getResources().getColor(R.color.color_bg_light_gray));
                rl_day.setBackgroundColor(getResources().getColor(R.color.color_bg_white));
                onLineLayout.setBackgroundColor(getResources().getColor(R.color.color_bg_light_gray));
            }
            // A null or empty certificate number, like an empty customer name below, is shown as
            // the no-setting label.
            if (cardinfo.getCERTNO() != null && !cardinfo.getCERTNO().equals("")) {
                tv_certificate_num.setText(cardinfo.getCERTNO());
            } else {
                tv_certificate_num.setText(getString(R.string.lable_no_setting));
            }
            if (cardinfo.getCUSTOMERNAME() != null && !cardinfo.getCUSTOMERNAME().equals("")) {
                tv_name.setText(cardinfo.getCUSTOMERNAME());
            } else {
                tv_name.setText(getString(R.string.lable_no_setting));
            }
            // The organisation name comes from application state, not from the card.
            tv_mechanism.setText(HBApplication.getOrgName());
            // The balance label depends on whether ACCTOLTYPE is "00", matching the row layout
            // chosen above.
            if ("00".equals(cardinfo.getACCTOLTYPE())) {
                lable_balance.setText(getString(R.string.lable_one_card_charge));
            } else {
                lable_balance.setText(getString(R.string.lable_card_charge1));
            }

            // Amounts are stored in hundredths: a CARDBALANCE of "12345" parses to 12345.0,
            // divides to 123.45 and formats with "0.00" as "123.45" inside the lable_coin string.
            tvSubsidyWallet.setText(getString(R.string.lable_coin, new DecimalFormat("0.00").format(Float.valueOf(subsidyCard.getCARDBALANCE()) / 100f)));

            String acctoltype = cardinfo.getACCTOLTYPE();
            if ("1".equals(acctoltype)) {
                tv_balance.setText(getString(R.string.lable_coin, new DecimalFormat("0.00").format(Float.valueOf(cardinfo.getCARDBALANCE()) / 100f)));
            } else {
                tv_balance.setText(getString(R.string.lable_coin, new DecimalFormat("0.00").format(Float.valueOf(cardinfo.getCARDBALANCE()) / 100f)));
            }
            // The single-payment limit and the daily total limit use the same hundredths-to-"0.00"
            // conversion.
            tv_quota.setText(getString(R.string.lable_coin, new DecimalFormat("0.00").format(Float.valueOf(cardinfo.getCONSUMELIMITONCE()) / 100f)));
            tv_limit_day.setText(getString(R.string.lable_coin, new DecimalFormat("0.00").format(Float.valueOf(cardinfo.getCONSUMESUMLIMIT()) / 100f)));
            tv_accounts.setText(cardinfo.getCARDBANKACCOUNT());
            // The account code shown comes from the UserInfo saved under "login" at sign-in, not
            // from the card reply.
            UserInfo loginInfo = (UserInfo) SharedPreferencesUtil.getObject("login", "UserInfo");
            tv_accid.setText(loginInfo.getACCCODE());
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.showToast(this, R.string.error_search_card_failure, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.header_white_btn_back:
                finish();
                break;
            default:
                break;
        }
    }
}
