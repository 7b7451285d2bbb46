/*
 * Lets the user pick one of their cards for the operation named by the "operate" intent extra,
 * then hands that card to the screen or request for that operation. loadData posts the account and
 * org IDs, filters the returned cards with rules chosen by operate, and init shows them in the
 * list. The adapter's callBack stores the chosen card in cardInfo and enables the confirm button.
 * Confirm either starts a follow-up activity and finishes, or, for report-loss and cancel, opens a
 * PasswordPopupWindow. That popup's callback sends the report-loss request or forwards to a cancel
 * screen. The cardList, cardInfo, passWindow and both progress dialogs are shared between these
 * callbacks.
 */
package com.seltarix.icm.csdlxy.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.seltarix.icm.csdlxy.HBApplication;
import com.seltarix.icm.csdlxy.R;
import com.seltarix.icm.csdlxy.adapter.CardChoiceListViewAdapter;
import com.seltarix.icm.csdlxy.bean.CardInfo;
import com.seltarix.icm.csdlxy.control.ICMProgressDialog;
import com.seltarix.icm.csdlxy.control.MyListView;
import com.seltarix.icm.csdlxy.entity.req.CardListInfoReq;
import com.seltarix.icm.csdlxy.entity.req.CardReportLossReq;
import com.seltarix.icm.csdlxy.entity.resp.BaseRsp;
import com.seltarix.icm.csdlxy.entity.resp.CardListInfoRsp;
import com.seltarix.icm.csdlxy.sm.GwUtil;
import com.seltarix.icm.csdlxy.util.AsyncHttpHelper;
import com.seltarix.icm.csdlxy.util.ConfigUtil;
import com.seltarix.icm.csdlxy.util.HttpCallBack;
import com.seltarix.icm.csdlxy.util.ToastUtil;
import com.seltarix.icm.hcelib.hce.activity.CardhceDeleteActivity;
import com.seltarix.icm.hcelib.hce.activity.HceCardReadResultActivity;
import com.seltarix.icm.hcelib.hce.activity.ReadHceCardOperatorImpl;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every branch here compares operate with a localized string resource, so a caller must pass
 * exactly that resource's text; any other value gets no filtering and no confirm action.
 */
public class CardChoiceActivity extends BaseActivity {

    // 卡列表
    private List<CardInfo> cardList = new ArrayList<CardInfo>();

    private MyListView myListView;
    private Button confirm;
    private Context context;
    private ImageView btnBack;

    private ICMProgressDialog m_pDialog;    // 挂失Progress
    private ICMProgressDialog load_card_Dialog;  // loding 卡列表

    // 选择的即为要操作的卡信息
    private CardInfo cardInfo;
    /**
     * Read once in onCreate and used both to filter the card list and to route the confirm click,
     * so the two always agree on the operation.
     */
    private String operate;

    /**
     * Created by the confirm handler and dismissed from the password callbacks and their request
     * callbacks, which reach it through this field.
     */
    PasswordPopupWindow passWindow;
    /**
     * Made visible only by init when no card passes the filter.
     */
    private TextView noCard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_choice);
        context = this;
        ((TextView) findViewById(R.id.header_white_title)).setText(R.string.card_choice);
        m_pDialog = new ICMProgressDialog(context);
        m_pDialog.setTitle(R.string.progress_dialog_card_report_loss);
        load_card_Dialog = new ICMProgressDialog(context);
        load_card_Dialog.setTitle(R.string.progress_dialog_load_card);
        // 获取操作
        operate = getIntent().getStringExtra("operate");
        // 没有合适卡的提示
        noCard = (TextView) findViewById(R.id.no_card);
        // 确认
        confirm = (Button) findViewById(R.id.card_choice_yes);
        // Stays disabled until the adapter callback assigns cardInfo, so the click handler below
        // always has a selected card to work with.
        confirm.setEnabled(false);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 查询余额及明细
                if (getString(R.string.lable_card_read).equals(operate)) {
                    // Only the three media labels below start a reader screen; a card with any
                    // other media starts nothing, but the activity still finishes.
                    String cardMedia = cardInfo.getCARDMEDIA();
                    if (cardMedia.equals("大卡")) {
                        Intent intent = new Intent(CardChoiceActivity.this, ICCardReaderActivity.class);
                        intent.putExtra("cardInfo", cardInfo);
                        CardChoiceActivity.this.startActivity(intent);
                    } else if (cardMedia.equals("手环")) {
                        Intent intent = new Intent(CardChoiceActivity.this, BraceletCardReaderActivity.class);
                        intent.putExtra("cardInfo", cardInfo);
                        CardChoiceActivity.this.startActivity(intent);
                    } else if (cardMedia.equals("云卡")) {
                        Intent intent = new Intent(CardChoiceActivity.this, HceCardReadResultActivity.class);
                        intent.putExtra("cardInfo", cardInfo);
                        CardChoiceActivity.this.startActivity(intent);
                    }
                    // Reading hands off to the reader screen, so this chooser is closed whichever
                    // branch ran.
                    finish();
                    return;
                }

                // 卡账户查询
                if (getString(R.string.string_card_see).equals(operate)){
                    Intent intent = new Intent(CardChoiceActivity.this, CardDataAppActivity.class);
                    intent.putExtra("cardInfo", cardInfo);
                    CardChoiceActivity.this.startActivity(intent);
                    finish();
                    return;
                }

                // 查询交易流水
                if (getString(R.string.trade_list).equals(operate)) {
                    Intent intent = new Intent(CardChoiceActivity.this, TradeListActivity.class);
                    intent.putExtra("cardInfo", cardInfo);
                    CardChoiceActivity.this.startActivity(intent);
                    finish();
                    return;
                }
                // 卡账户转账
                if (getString(R.string.lable_card_charge).equals(operate)) {
                    // 跳转充值页面
                    Intent intent = new Intent(CardChoiceActivity.this, CardRechargeActivity.class);
                    intent.putExtra("cardInfo", cardInfo);
                    CardChoiceActivity.this.startActivity(intent);
                    finish();
                    return;
                }
                // 卡补登记
                if (getString(R.string.lable_card_rechrage).equals(operate)) {
                    // 跳转补登记页面
                    Intent intent = new Intent(CardChoiceActivity.this, CardSupplementalRegisterActivity.class);
                    intent.putExtra("cardInfo", cardInfo);
                    CardChoiceActivity.this.startActivity(intent);
                    finish();
                    return;
                }

                // 卡片挂失
                if (getString(R.string.lable_card_destroy).equals(operate)) {
                    // 验证密码
                    passWindow = new PasswordPopupWindow((Activity) context, cardInfo, cardReportLossCallback);
                    passWindow.showAtLocation((View) ((Activity) context).findViewById(R.id.card_choice_yes),
                            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    return;
                }

                // 卡片注销
                if (getString(R.string.lable_card_destroy1).equals(operate)) {
                    // 验证密码
                    passWindow = new PasswordPopupWindow((Activity) context, cardInfo, cardCancelCallback);
                    passWindow.showAtLocation((View) ((Activity) context).findViewById(R.id.card_choice_yes),
                            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    return;
                }


            }
        });

        btnBack = (ImageView) findViewById(R.id.header_white_btn_back);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 加载卡信息
        loadData();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here, rather than the hide used elsewhere, removes both dialog windows before
        // the activity goes away.
        if (m_pDialog != null) {
            m_pDialog.dismiss();
        }
        if(load_card_Dialog != null) {
            load_card_Dialog.dismiss();
        }
    }

    private void loadData() {
        // Clearing first keeps a repeated call from adding the same cards twice; the dialog shown
        // next is hidden by init, the adapter callback or the failure paths.
        cardList.clear();
        load_card_Dialog.show();
        // 用于获取卡列表的账号ID
        String accid = HBApplication.getAccId();
        CardListInfoReq cardListInfoReq = new CardListInfoReq();

        Gson gson = new Gson();
        cardListInfoReq.setACCID(accid);    // 账号ID
        cardListInfoReq.setORGID(HBApplication.getOrgId());
        // False means the request does not ask for the cloud-card parameters.
        cardListInfoReq.setQUERYHCEPARAM(false);    // 是否查询云卡参数

        // 用于发请求的请求参数json
        String reqParam = gson.toJson(cardListInfoReq);
        // 开始请求
        AsyncHttpHelper.getInstance().post(this,
                HBApplication.REQURL + ConfigUtil.getPropertiesURL(this, "cardList_url"),
                reqParam, new HttpCallBack<CardListInfoRsp>() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, CardListInfoRsp response) {
                        // Only this return code takes the path that filters and shows cards; each
                        // card is kept or dropped independently, so the list order follows the
                        // response order.
                        if (response.getRETCODE().equals("AAAAAAA")) {
                            List<CardInfo> list = response.getRESLIST();
                            for (CardInfo item : list) {
                                String cardType = item.getCARDTYPE();
                                String cardMedia = item.getCARDMEDIA();
                                String cardState = item.getCARDSTATE();
                                String valid = item.getVALID();
                                String ACCTTYPE = item.getACCTTYPE();
                                String ISREALCARD = item.getISREALCARD();
                                // 按操作类型筛选可用的卡
                                if (getString(R.string.lable_card_read).equals(operate)) {
                                    // For reading, a card must have cardType other than "1", state
                                    // other than "4" and valid "0"; e.g. type "2", state "0",
                                    // valid "0", media "大卡" is kept at once, while the same card
                                    // with media "云卡" is kept only if the local HCE check finds
                                    // its card number for the current org.
                                    if (!"1".equals(cardType) && !"4".equals(cardState) && "0".equals(valid)) {
                                        if ("云卡".equals(cardMedia)) {
                                            boolean hasCloudCard = new ReadHceCardOperatorImpl(context).hasCloudCardOnCurrentOrgID(item.getCARDNO());
                                            if (hasCloudCard) {
                                                cardList.add(item);
                                            }
                                        } else {
                                            cardList.add(item);
                                        }
                                    }
                                } else if (getString(R.string.string_card_see).equals(operate)){
                                    // Account viewing keeps only items whose ACCTTYPE is "1", with
                                    // no state or validity check.
                                    if ("1".equals(ACCTTYPE)){
                                        cardList.add(item);
                                    }
                                } else if (getString(R.string.trade_list).equals(operate)) {
                                    // Trade-list keeps items whose ACCTTYPE is not "0", whose
                                    // ACCTOLTYPE is "00" and whose ISREALCARD is not "0"; init
                                    // later adds their secondary accounts.
                                    if (!("0".equals(ACCTTYPE)) & "00".equals(item.getACCTOLTYPE()) &&!"0".equals(item.getISREALCARD())) {
                                        cardList.add(item);
                                    }
                                } else if (getString(R.string.lable_card_charge).equals(operate)) {
                                    // For charging, every kept card has state other than "4",
                                    // valid "0" and ACCTOLTYPE other than "06".
                                    if (!"4".equals(cardState) && "0".equals(valid)) {
                                        // A cardType "1" item is kept only with empty or "主账户"
                                        // media; a cardType "1" item with any other media matches
                                        // neither branch and is dropped.
                                        if ("1".equals(cardType) && ("".equals(cardMedia) || "主账户".equals(cardMedia))) {
                                            if (!("06".equals(item.getACCTOLTYPE()))) {
                                                cardList.add(item);
                                            }
                                        } else {
                                            if (!("1".equals(cardType))) {
                                                if ("云卡".equals(cardMedia)) {
                                                    boolean hasCloudCard = new ReadHceCardOperatorImpl(context).hasCloudCardOnCurrentOrgID(item.getCARDNO());
                                                    if (hasCloudCard && !("06".equals(item.getACCTOLTYPE()))) {
                                                        cardList.add(item);
                                                    }
                                                } else {
                                                    if (!("06".equals(item.getACCTOLTYPE()))) {
                                                        cardList.add(item);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else if (getString(R.string.lable_card_rechrage).equals(operate)) {
                                    // Supplemental registration uses the same rule as reading,
                                    // including the local HCE check for "云卡" cards.
                                    if (!"1".equals(cardType) && !"4".equals(cardState) && "0".equals(valid)) {
                                        if ("云卡".equals(cardMedia)) {
                                            boolean hasCloudCard = new ReadHceCardOperatorImpl(context).hasCloudCardOnCurrentOrgID(item.getCARDNO());
                                            if (hasCloudCard) {
                                                cardList.add(item);
                                            }
                                        } else {
                                            cardList.add(item);
                                        }
                                    }
                                } else if (getString(R.string.lable_card_destroy).equals(operate)) {
                                    // Report-loss keeps only items with ACCTTYPE "0", ISREALCARD
                                    // "1", valid "0" and state other than "4".
                                    if ("0".equals(ACCTTYPE) && ("1".equals(ISREALCARD)) &&
                                            "0".equals(valid) && !"4".equals(cardState)) {
                                        cardList.add(item);
                                    }
                                } else if(getString(R.string.lable_card_destroy1).equals(operate)){
                                    // Cancellation needs a non-empty media that is neither "主账户"
                                    // nor "大卡", plus valid "0"; of what remains,
                                    // cardCancelCallback acts only on "手环" and "云卡".
                                    if ((!"".equals(cardMedia)) && ("0".equals(valid)) &&
                                            ((!"主账户".equals(cardMedia)) && (!"大卡".equals(cardMedia)))) {
                                        // 云卡需已发送过注销指令才显示到注销列表
                                        if(!"云卡".equals(cardMedia) || item.isHCETERMINATEBYUE()) {
                                            cardList.add(item);
                                        }
                                    }
                                }
                            }
                            // init() runs only when the return code matches. It hides the loading
                            // dialog when the filtered list is empty. Otherwise the adapter picks
                            // the first card at once, and callBack hides the dialog.
                            init();
                        } else {
                            // init is skipped here, so no adapter is set and the no-card hint
                            // stays hidden; only the toast tells the user.
                            if(load_card_Dialog != null && load_card_Dialog.isShowing()) {
                                load_card_Dialog.hide();
                            }
                            ToastUtil.showToast(context, R.string.error_search_card_failure, Toast.LENGTH_SHORT);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, CardListInfoRsp errorResponse) {
                        // After the base handling, only the loading dialog is hidden; the list
                        // stays empty and confirm stays disabled.
                        super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
                        if(load_card_Dialog != null && load_card_Dialog.isShowing()) {
                            load_card_Dialog.hide();
                        }
                    }
                });

    }


    private void init() {
        // 没有合适的卡信息
        if (cardList.size() == 0) {
            // With no cards the adapter has nothing to select, so callBack never fires and the
            // dialog must be hidden here instead.
            if(load_card_Dialog != null && load_card_Dialog.isShowing()) {
                load_card_Dialog.hide();
            }
            noCard.setVisibility(View.VISIBLE);
        }
        //查询流水时，显示聚合卡的二级账户
        if (getString(R.string.trade_list).equals(operate)){
            // 需要将cardlist中所有聚合卡的二级账户取出添加到cardlist
            // 每一个加入过来的二级账户，其实都相当于一个的独立的卡
            for (int i = 0; i < cardList.size(); i++) {
                // Each secondary account is added as its own CardInfo entry, so it can be selected
                // and passed on like a card.
                List<CardInfo> list = cardList.get(i).getList();
                if (list != null && list.size() > 0) {
                    cardList.addAll(list);
                }
            }
        }
        // 渲染
        myListView = (MyListView) findViewById(R.id.card_choice_listview);
        // The adapter receives callBack, which is how a selection reaches cardInfo and the confirm
        // button.
        CardChoiceListViewAdapter cardChoiceListViewAdapter = new CardChoiceListViewAdapter(this, cardList, callBack);
        myListView.setAdapter(cardChoiceListViewAdapter);

    }

    private PasswordPopupWindow.PwdVerifyCallback cardReportLossCallback = new PasswordPopupWindow.PwdVerifyCallback() {
        @Override
        public void onResult(boolean isCorrect, CardInfo cardInfo, String password) {
            // Only a correct password leads to the report-loss request and its progress dialog.
            if (isCorrect) {
                m_pDialog.show();
                // 验证通过，执行挂失操作
                CardReportLossReq cardReportLossReq = new CardReportLossReq();
                cardReportLossReq.setCARDNO(cardInfo.getCARDNO());
                // NO_WRAP keeps line breaks out of the encoded password, so it fits on one line in
                // the request field.
                String pwd = Base64.encodeToString(password.getBytes(), Base64.NO_WRAP);
                cardReportLossReq.setPASSWORD(pwd);
                cardReportLossReq.setORGID(HBApplication.getOrgId());

                // The same three values are put into a map, and the string GwUtil.packageEncNew
                // builds from it and the URL property is what gets posted.
                Map<String, String> jsonMap = new HashMap<>();
                jsonMap.put("CARDNO", cardInfo.getCARDNO());
                jsonMap.put("PASSWORD", pwd);
                jsonMap.put("ORGID", HBApplication.getOrgId());

                String jsonStr = GwUtil.packageEncNew(ConfigUtil.getPropertiesURL(context, "card_report_loss_url"), jsonMap);
                // 开始请求
                AsyncHttpHelper.getInstance().post(context,
                        HBApplication.REQURL + ConfigUtil.getPropertiesURL(context, "card_report_loss_url"),
                        jsonStr, new HttpCallBack<BaseRsp>() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, BaseRsp response) {
                                // The progress dialog is hidden before either outcome is handled.
                                if (m_pDialog != null && m_pDialog.isShowing()) {
                                    m_pDialog.hide();
                                }
                                // Both outcomes dismiss the popup, open OperationResultActivity
                                // with the report-loss title and finish; only the success flag and
                                // the message differ.
                                if (response.getRETCODE().equals("AAAAAAA")) {
                                    // 挂失成功
                                    passWindow.dismiss();
                                    context.startActivity(OperationResultActivity.getIntent(context,
                                            getString(R.string.lable_card_destroy),
                                            true, getString(R.string.lable_card_destroy_success)));
                                    finish();
                                } else {
                                    passWindow.dismiss();
                                    context.startActivity(OperationResultActivity.getIntent(context,
                                            getString(R.string.lable_card_destroy),
                                            false, getString(R.string.lable_card_destroy_fail)));
                                    finish();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseRsp errorResponse) {
                                // A transport failure is shown to the user the same way as a
                                // rejected report-loss.
                                super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
                                if (m_pDialog != null && m_pDialog.isShowing()) {
                                    m_pDialog.hide();
                                }
                                passWindow.dismiss();
                                context.startActivity(OperationResultActivity.getIntent(context,
                                        getString(R.string.lable_card_destroy),
                                        false, getString(R.string.lable_card_destroy_fail)));
                                finish();
                            }
                        });
            }
        }
    };

    private PasswordPopupWindow.PwdVerifyCallback cardCancelCallback = new PasswordPopupWindow.PwdVerifyCallback() {
        @Override
        public void onResult(boolean isCorrect, CardInfo cardInfo, String password) {
            // This callback branches only on media: both branches pass tag 2, the password and the
            // card to the next screen, then close the popup and this activity; for any other media
            // nothing happens and the popup stays open.
            String cardMedia = cardInfo.getCARDMEDIA();
            if (cardMedia.equals("手环")) {
                Intent intent = new Intent();
                intent.setClass(context, TSMActivity.class);
                intent.putExtra("tag", 2);
                intent.putExtra("password", password);
                intent.putExtra("cardInfo", cardInfo);
                context.startActivity(intent);
                passWindow.dismiss();
                finish();
            } else if (cardMedia.equals("云卡")){
                Intent intent = new Intent();
                intent.setClass(context, CardhceDeleteActivity.class);
                intent.putExtra("tag", 2);
                intent.putExtra("password", password);
                intent.putExtra("cardInfo", cardInfo);
                context.startActivity(intent);
                passWindow.dismiss();
                finish();
            }
        }
    };


    /**
     * Hides the loading dialog for the non-empty case that init leaves open, then records the
     * choice and enables confirm.
     */
    private CardChoiceListViewAdapter.CardChoiceCallBack callBack = new CardChoiceListViewAdapter.CardChoiceCallBack() {
        @Override
        public void onResult(CardInfo cardinfo) {
            if(load_card_Dialog != null && load_card_Dialog.isShowing()) {
                load_card_Dialog.hide();
            }
            // Overwritten on each selection, so confirm always acts on the card chosen last.
            cardInfo = cardinfo;
            confirm.setEnabled(true);
        }
    };
}
