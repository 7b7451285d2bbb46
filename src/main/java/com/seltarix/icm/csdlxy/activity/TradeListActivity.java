/*
 * Shows the transaction history of one card or account, fetched from the server one page at a time
 * and shown in a sticky-header list. init reads the CardInfo passed in the Intent, chooses the
 * transaction category, sends page 1 and sets up the list and its loading footer. Each reply goes
 * through checkVerifyResult, which turns every TradeInfoRsp into a map of display strings and
 * appends it to the list the adapter shows. Scrolling to the end calls OnLoadingMore, which guards
 * with isLoading, waits a second and calls getNextTradeList. loadingFinished then clears the
 * guard, and pageNo moves on only after a successful page.
 */
package com.seltarix.icm.csdlxy.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.seltarix.icm.csdlxy.HBApplication;
import com.seltarix.icm.csdlxy.R;
import com.seltarix.icm.csdlxy.adapter.TradeListNewAdapter;
import com.seltarix.icm.csdlxy.bean.CardInfo;
import com.seltarix.icm.csdlxy.control.TradeListHeadersListView;
import com.seltarix.icm.csdlxy.entity.req.TradeInfoReq;
import com.seltarix.icm.csdlxy.entity.resp.TradeInfoRsp;
import com.seltarix.icm.csdlxy.entity.resp.TradeQueryRsp;
import com.seltarix.icm.csdlxy.util.AsyncHttpHelper;
import com.seltarix.icm.csdlxy.util.ConfigUtil;
import com.seltarix.icm.csdlxy.util.DateUtil;
import com.seltarix.icm.csdlxy.util.HttpCallBack;
import com.seltarix.icm.csdlxy.util.SharedPreferencesUtil;
import com.seltarix.icm.csdlxy.util.StringUtil;
import com.seltarix.icm.csdlxy.util.ToastUtil;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the list's header-click, item-click and load-more listener, so all paging and navigation
 * runs through this one instance.
 */
@SuppressLint("InflateParams")
public class TradeListActivity extends BaseActivity implements
        TradeListHeadersListView.OnHeaderClickListener, AdapterView.OnItemClickListener,
        TradeListHeadersListView.OnLoadingMoreLinstener {
    private TextView progressBarTextView;
    private View progressBarView;
    /**
     * Gets the footer view, the adapter and the item-click listener in init.
     */
    TradeListHeadersListView stickyLV;
    TradeListNewAdapter adapter;
    /**
     * Rows shown by the list, one map of display strings per kept transaction; it grows across
     * pages and is the same object the adapter holds, so onItemClick reads the map for a clicked
     * row straight from it.
     */
    ArrayList<HashMap<String, String>> list;
    /**
     * Set by OnLoadingMore and cleared only by loadingFinished, so no second load-more request is
     * sent while one is pending or waiting on the one-second delay.
     */
    private boolean isLoading = false;
    private LayoutInflater inflater;
    private RelativeLayout moredata;
    private AnimationDrawable loadingAnimation;
    /**
     * Holds only the transactions of the latest reply, because checkVerifyResult clears it before
     * adding a page; the rows kept across pages live in list.
     */
    private List<TradeInfoRsp> tradeList = new ArrayList<TradeInfoRsp>();
    /**
     * Number of the next page to request, starting at 1; init and getNextTradeList are the only
     * places that advance it.
     */
    private int pageNo = 1;
    /**
     * Rows asked for per request, sent as a string in PAGESIZE.
     */
    private int pageSize = 10;
    private CardInfo cardInfo;
    private String CARDNO;// 获取卡号
    private String ACCID;// 获取ID值
    private String CARDTYPE;// 获取类型
    private String ACCTTYPE;// 账户类型:0卡片1电子钱包
    private String ACCTOLTYPE;// 在线账户类型:"电子钱包账户：04"、"圈存账户：05"、"电子存折账户：06"、"指定补助账户：07"
    /**
     * Decided once in init and reused by every later request and by checkVerifyResult, where "0"
     * selects the first table of transaction types and any other value selects the second.
     */
    private String TRCATE;// 交易分类
    /**
     * Created while the activity instance is built, so the delayed load-more task runs on the
     * thread that built the activity, not on a new one.
     */
    private Handler mHandler = new Handler();
    private ImageView btn_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trade);
        ((TextView) findViewById(R.id.header_white_title)).setText(R.string.lable_card_detial);
        btn_back = (ImageView) findViewById(R.id.header_white_btn_back);
        btn_back.setVisibility(View.VISIBLE);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TradeListActivity.this.finish();
            }
        });
        // An exception in init is printed and ignored. If the "cardInfo" extra is missing, for
        // example, getCARDNO throws, and the screen keeps only its title and back button, with no
        // request and no list set up.
        try {
            init();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Must run once from onCreate, before any reply or load-more, because it fills the account
     * fields, the adapter and the views that every other method uses.
     */
    public void init() {
        cardInfo = (CardInfo) getIntent().getSerializableExtra("cardInfo");
        CARDNO = cardInfo.getCARDNO();
        ACCID = HBApplication.getAccId();
        CARDTYPE = cardInfo.getCARDTYPE();
        ACCTTYPE = cardInfo.getACCTTYPE();
        ACCTOLTYPE = cardInfo.getACCTOLTYPE();

        // Picks the category, checking ACCTOLTYPE first. For ACCTOLTYPE "06" the result is "1"
        // whatever CARDTYPE is. For ACCTOLTYPE "04" with CARDTYPE "2" it is "0", and with CARDTYPE
        // "1" it is "1".
        if ("06".equals(ACCTOLTYPE) || "07".equals(ACCTOLTYPE)) {// 06存折，07补助
            TRCATE = "1";
        } else if ("0".equals(CARDTYPE) || "2".equals(CARDTYPE)) {
            TRCATE = "0";
        } else {
            TRCATE = "1";
        }

        list = new ArrayList<HashMap<String, String>>();
        TradeInfoReq tradeReq = new TradeInfoReq();

        // For any other ACCTTYPE no card number is set on the request.
        if ("0".equals(ACCTTYPE))
            tradeReq.setCARDNO(CARDNO);// 卡类型账户才传卡号
        tradeReq.setACCID(ACCID);
        tradeReq.setTRCATE(TRCATE);
        // The request's ACCTTYPE field is filled from ACCTOLTYPE, not from the ACCTTYPE field of
        // this class.
        tradeReq.setACCTTYPE(ACCTOLTYPE);
        String orgId = HBApplication.getOrgId();
        tradeReq.setORGID(orgId);
        tradeReq.setCURRENTPAGENO(String.valueOf(pageNo));
        tradeReq.setPAGESIZE(String.valueOf(pageSize));

        // The reply handler uses adapter and stickyLV, which are only assigned below, so the reply
        // has to arrive after init has returned.
        getTradeList(tradeReq);
        // Advanced right after page 1 is sent and without waiting for its reply, so the first
        // load-more asks for page 2 even if page 1 failed.
        pageNo++;
        adapter = new TradeListNewAdapter();
        list.clear();
        // The adapter gets this same list object, so rows that checkVerifyResult appends show up
        // after notifyDataSetChanged without a new adapter.
        adapter.init(this, list);
        inflater = LayoutInflater.from(this);
        // The inflated footer holds the loading spinner and text; it starts non-clickable and
        // disabled, so a tap on it does not count as a normal row click.
        moredata = (RelativeLayout) inflater.inflate(
                R.layout.trade_list_foot, null);
        stickyLV = (TradeListHeadersListView) findViewById(R.id.stickyList);

        progressBarView = moredata.findViewById(R.id.loadmore_foot_progressbar);
        progressBarTextView = (TextView) moredata
                .findViewById(R.id.loadmore_foot_text);
        // The spinner's background must be an AnimationDrawable, or this cast throws and onCreate
        // catches the exception.
        loadingAnimation = (AnimationDrawable) progressBarView.getBackground();

        moredata.setClickable(false);
        moredata.setEnabled(false);

        // The footer is added before setAdapter, as classic ListView requires for footers.
        stickyLV.addFooterView(moredata);
        stickyLV.setAdapter(adapter);
        stickyLV.setOnItemClickListener(this);
        stickyLV.setOnHeaderClickListener(this);
        stickyLV.setLoadingMoreListener(this);

    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Stops the footer animation if it is running, hides the footer and re-enables loading. The
     * reply to a later page calls it; only a page that arrived advances pageNo.
     */
    public void loadingFinished() {
        if (loadingAnimation != null && loadingAnimation.isRunning()) {
            loadingAnimation.stop();
        }
        progressBarView.setVisibility(View.INVISIBLE);
        progressBarTextView.setVisibility(View.INVISIBLE);
        isLoading = false;
    }

    /**
     * Shows the footer and starts its animation on every call, even while a page is already
     * pending. Only the request itself is guarded by isLoading.
     */
    @Override
    public void OnLoadingMore() {

        progressBarView.setVisibility(View.VISIBLE);
        progressBarTextView.setVisibility(View.VISIBLE);
        loadingAnimation.start();

        // A repeat trigger while a page is pending or waiting for its delay returns here, leaving
        // the footer as it is until loadingFinished hides it.
        if (!isLoading) {
            isLoading = true;

            // Built as the first request in init: CARDNO only for card accounts (ACCTTYPE "0").
            final TradeInfoReq tradeReq = new TradeInfoReq();
            if ("0".equals(ACCTTYPE))
                tradeReq.setCARDNO(CARDNO);
            tradeReq.setACCID(ACCID);
            tradeReq.setTRCATE(TRCATE);
            tradeReq.setACCTTYPE(ACCTOLTYPE);
            String orgId = HBApplication.getOrgId();
            tradeReq.setORGID(orgId);
            // Uses pageNo as it stands now. If the delayed request fails, pageNo does not change
            // and the next trigger asks for the same page again.
            tradeReq.setCURRENTPAGENO(String.valueOf(pageNo));
            tradeReq.setPAGESIZE(String.valueOf(pageSize));

            // The Thread object is only used as a Runnable by the Handler and is never started.
            // run executes after 1000 ms on the Handler's thread.
            mHandler.postDelayed(new Thread() {

                @Override
                public void run() {
                    // isLoading stays set until the reply to this page, which getNextTradeList
                    // handles, arrives.
                    getNextTradeList(tradeReq);
                }
            }, 1000);
        }

    }

    /**
     * Header clicks are received but do nothing.
     */
    @Override
    public void onHeaderClick(TradeListHeadersListView l, View header,
                              int itemPosition, long headerId, boolean currentlySticky) {

    }

    /**
     * Opens TradeDetailActivity with the clicked row's map and both account-type codes. The
     * position is used directly as an index into list, so a position outside the list throws, the
     * catch prints it, and no screen opens.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        try {
            Intent intent = new Intent(this, TradeDetailActivity.class);
            intent.putExtra("map", list.get(position));
            intent.putExtra("ACCTTYPE", ACCTTYPE);
            intent.putExtra("ACCTOLTYPE", ACCTOLTYPE);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Used for page 1 only. It posts the request as JSON to the configured trade URL and does not
     * touch isLoading or pageNo, which init handles itself.
     */
    public void getTradeList(TradeInfoReq tradeReq) {

        Gson gson = new Gson();
        String reqParam = gson.toJson(tradeReq);

        // The URL is HBApplication.REQURL followed by the "getTrade_url" value from the app's
        // config properties.
        AsyncHttpHelper.getInstance().post(
                this,
                (HBApplication.REQURL + ConfigUtil.getPropertiesURL(this,
                        "getTrade_url")), reqParam, new HttpCallBack<TradeQueryRsp>() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          String rawJsonResponse, TradeQueryRsp response) {
                        // Every reply the helper reports as a success goes to checkVerifyResult,
                        // which itself checks the return code.
                        checkVerifyResult(response);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, String rawJsonData,
                                          TradeQueryRsp errorResponse) {
                        // A failed page-1 request gets only the base callback's handling; no retry
                        // is made and no footer state needs resetting.
                        super.onFailure(statusCode, headers, throwable, rawJsonData,
                                errorResponse);
                    }
                });
    }

    /**
     * Turns one reply into rows. Only return code "AAAAAAA" with a non-empty RESLIST adds rows,
     * and they are appended to list in server order. A success code with no rows shows the
     * null_get_trade toast. Any other code shows the message looked up for it, if there is one.
     */
    private void checkVerifyResult(TradeQueryRsp tradeRsp) {

        String code = tradeRsp.getRETCODE();
        if ("AAAAAAA".equals(code)) {

            List<TradeInfoRsp> resp = tradeRsp.getRESLIST();
            if (resp != null && resp.size() > 0) {

                // Clearing first means tradeList never mixes pages; earlier pages stay in list as
                // maps already built.
                tradeList.clear();
                tradeList.addAll(tradeRsp.getRESLIST());


                if (tradeList == null || tradeList.size() <= 0)
                    return;

                // Each map starts with the raw server fields and three display forms of TRDATE.
                // The switch below may then replace "remark", add "amount" and, in two cases,
                // replace "merchantN".
                for (int i = 0; i < tradeList.size(); i++) {
                    TradeInfoRsp trade = tradeList.get(i);
                    HashMap<String, String> map = new HashMap<String, String>();
                    // The week, date and time strings are all taken from the one TRDATE value
                    // through DateUtil.
                    map.put("week", DateUtil.date2Week(this, trade.getTRDATE()));
                    map.put("date", DateUtil.date2MonthDay(trade.getTRDATE()));
                    map.put("time", DateUtil.date2Time(trade.getTRDATE()));
                    map.put("cardNo", trade.getCARDNO());
                    map.put("dateTime", trade.getTRDATE());
                    map.put("enterDate", trade.getENTERDATE());
                    map.put("merchantN", trade.getMERCHANTNAME());
                    map.put("remark", trade.getTRREMARK());
                    map.put("termName", trade.getTERMNAME());
                    map.put("opCustname", trade.getOPCUSTNAME());
                    map.put("tramountori", trade.getTRAMOUNTORI());
                    map.put("tramount", trade.getTRAMOUNT());
                    map.put("TRTYPE", trade.getTRTYPE());

                    // TRTYPE is parsed as a decimal integer, and the two categories read its
                    // values differently, so the same code can get different labels and signs. A
                    // type that matches no case keeps the server's TRREMARK as "remark" and has no
                    // "amount".
                    if ("0".equals(TRCATE)) {
                        String type = trade.getTRTYPE();
                        switch (Integer.valueOf(type)) {
                            // A negative server amount is shown as income and a positive one as an
                            // expense. For example, TRAMOUNT "-5" gives "+" followed by the
                            // lable_coin format of convertString("5").
                            case 0:
                                String tramount = trade.getTRAMOUNT();
                                if (tramount.contains("-")) {
                                    map.put("remark", getString(R.string.string_60));
                                    map.put("amount", "+" + getResources().getString(R.string.lable_coin,
                                            StringUtil.convertString(tramount.replace("-", ""))));
                                } else {
                                    map.put("remark", getString(R.string.string_60));
                                    map.put("amount", "-" + getResources().getString(R.string.lable_coin,
                                            StringUtil.convertString(trade.getTRAMOUNT())));
                                }
                                break;
                            // Any "-" is removed and "+" is put in front, so this type always
                            // shows as income whatever the server's sign.
                            case 2:
                                map.put("remark", getString(R.string.string_60));
                                map.put("amount",
                                        "+" + getResources().getString(R.string.lable_coin, StringUtil.convertString(trade
                                                .getTRAMOUNT().replace("-", ""))));
                                break;
                            // No "-" is removed here, so the server's amount string goes to
                            // convertString as it is, with "-" put in front.
                            case 3:
                                map.put("remark", getString(R.string.string_61));
                                map.put("amount", "-" + getResources().getString(R.string.lable_coin, StringUtil.convertString(trade
                                        .getTRAMOUNT())));
                                break;
                            // Unlike type 0, the sign follows the server: "-2" gives string_62 and
                            // a "-" amount, and "2" gives string_63 and a "+" amount.
                            case 11:
                                if (trade.getTRAMOUNT().contains("-")) {
                                    map.put("remark", getString(R.string.string_62));
                                    map.put("amount", "-" + getResources().getString(R.string.lable_coin, StringUtil.convertString(trade
                                            .getTRAMOUNT().replace("-", ""))));
                                } else {
                                    map.put("remark", getString(R.string.string_63));
                                    map.put("amount", "+" + getResources().getString(R.string.lable_coin, StringUtil.convertString(trade
                                            .getTRAMOUNT())));
                                }
                                break;
                            case 12:
                                map.put("remark", getString(R.string.string_64));
                                map.put("amount", "-" + getResources().getString(R.string.lable_coin, StringUtil.convertString(trade
                                        .getTRAMOUNT())));
                                break;
                            case 13:
                                map.put("remark", getString(R.string.string_65));
                                map.put("amount", "+" + getResources().getString(R.string.lable_coin, StringUtil.convertString(trade
                                        .getTRAMOUNT())));
                                break;
                            case 21:
                                if (trade.getTRAMOUNT().contains("-")) {
                                    map.put("remark", getString(R.string.string_66));
                                    map.put("amount", "-" + getResources().getString(R.string.lable_coin, StringUtil.convertString(trade
                                            .getTRAMOUNT().replace("-", ""))));
                                } else {
                                    map.put("remark", getString(R.string.string_67));
                                    map.put("amount", "+" + getResources().getString(R.string.lable_coin, StringUtil.convertString(trade
                                            .getTRAMOUNT())));
                                }
                                break;
                            // Only the label changes; with no "amount" set, the row gets the
                            // income icon below.
                            case 22:
                                map.put("remark", getString(R.string.string_67));
                                break;
                            case 31:
                                map.put("remark", getString(R.string.string_68));
                                map.put("amount", "+" + getResources().getString(R.string.lable_coin, StringUtil.convertString(trade
                                        .getTRAMOUNT())));
                                break;
                            // Types from 41 to 45 set only a label, so their rows have no amount
                            // and show the income icon.
                            case 41:
                                map.put("remark", getString(R.string.string_69));
                                break;
                            case 42:
                                map.put("remark", getString(R.string.string_70));
                                break;
                            case 43:
                                map.put("remark", getString(R.string.string_71));
                                break;
                            case 44:
                                map.put("remark", getString(R.string.string_72));
                                break;
                            case 45:
                                map.put("remark", getString(R.string.string_73));
                                break;
                            case 51:
                                map.put("remark", getString(R.string.string_74));
                                break;
                            // No sign is put in front of this amount, so the icon check below sees
                            // whatever the lable_coin format yields.
                            case 52:
                                map.put("remark", getString(R.string.string_75));
                                map.put("amount", getResources().getString(R.string.lable_coin, StringUtil.convertString(trade
                                        .getTRAMOUNT())));
                                break;
                            case 61:
                                map.put("remark", getString(R.string.string_76));
                                break;
                            case 62:
                                map.put("remark", getString(R.string.string_77));
                                map.put("amount", "+" + getResources().getString(R.string.lable_coin, StringUtil.convertString(trade
                                        .getTRAMOUNT())));
                                break;
                            case 63:
                                map.put("remark", getString(R.string.string_78));
                                break;
                            // Types 64 and 65 remove any "-" and always put "-" in front, so they
                            // always show as expenses.
                            case 64:
                                map.put("remark", getString(R.string.string_79));
                                map.put("amount", "-" + getResources().getString(R.string.lable_coin, StringUtil.convertString(trade
                                        .getTRAMOUNT().replace("-", ""))));
                                break;
                            case 65:
                                map.put("remark", getString(R.string.string_80));
                                map.put("amount", "-" + getResources().getString(R.string.lable_coin, StringUtil.convertString(trade
                                        .getTRAMOUNT().replace("-", ""))));
                                break;
                            case 66:
                                map.put("remark", getString(R.string.string_81));
                                break;
                            case 67:
                                map.put("remark", getString(R.string.string_82));
                                break;
                            case 71:
                                map.put("remark", getString(R.string.string_83));
                                break;
                            case 72:
                                map.put("remark", getString(R.string.string_84));
                                break;
                            case 73:
                                map.put("remark", getString(R.string.string_85));
                                break;
                            case 74:
                                map.put("remark", getString(R.string.string_86));
                                break;
                            case 75:
                                map.put("remark", getString(R.string.string_87));
                                break;
                            case 78:
                                map.put("remark", getString(R.string.string_88));
                                map.put("amount", "+" + getResources().getString(R.string.lable_coin, StringUtil.convertString(trade
                                        .getTRAMOUNT())));
                                break;
                            case 81:
                                map.put("remark", getString(R.string.string_89));
                                map.put("amount", "+" + getResources().getString(R.string.lable_coin, StringUtil.convertString(trade
                                        .getTRAMOUNT())));
                                break;
                            case 82:
                                map.put("remark", getString(R.string.string_90));
                                map.put("amount", "-" + getResources().getString(R.string.lable_coin, StringUtil.convertString(trade
                                        .getTRAMOUNT())));
                                break;
                        }
                    } else {
                        // Second table, used for every TRCATE other than "0". Here a negative
                        // type-0 amount keeps its own "-" inside convertString's input, and no
                        // extra sign is added.
                        String type = trade.getTRTYPE();
                        switch (Integer.valueOf(type)) {
                            case 0:
                                map.put("remark", getString(R.string.string_91));
                                String tramount = trade.getTRAMOUNT();
                                if (tramount.contains("-")) {
                                    map.put("amount", getResources().getString(R.string.lable_coin,
                                            StringUtil.convertString(tramount)));
                                } else {
                                    map.put("amount", "+" + getResources().getString(R.string.lable_coin,
                                            StringUtil.convertString(tramount)));
                                }
                                break;

                            case 1:
                                map.put("remark", getString(R.string.string_92));
                                map.put("amount", "-" + getResources().getString(R.string.lable_coin, StringUtil.convertString(trade
                                        .getTRAMOUNT())));
                                break;
                            case 2:
                                map.put("remark", getString(R.string.string_93));
                                map.put("amount", "+" + getResources().getString(R.string.lable_coin, StringUtil.convertString(trade
                                        .getTRAMOUNT())));
                                break;

                            case 3:
                                map.put("remark", getString(R.string.string_94));
                                map.put("amount", "-" + getResources().getString(R.string.lable_coin, StringUtil.convertString(trade
                                        .getTRAMOUNT())));
                                break;

                            // Types 10 and 11 flip the server's sign. For example, "-3" gives a
                            // "+" amount with the sign removed, and "3" gives a "-" amount. These
                            // two types are also the only rows kept for card accounts, as checked
                            // below.
                            case 10:
                                if (trade.getTRAMOUNT().contains("-")) {
                                    map.put("remark", getString(R.string.string_95));
                                    map.put("amount", "+" + getResources().getString(R.string.lable_coin, StringUtil.convertString(trade
                                            .getTRAMOUNT().replace("-", ""))));
                                } else {
                                    map.put("remark", getString(R.string.string_96));
                                    map.put("amount", "-" + getResources().getString(R.string.lable_coin, StringUtil.convertString(trade
                                            .getTRAMOUNT())));
                                }
                                break;
                            case 11:
                                if (trade.getTRAMOUNT().contains("-")) {
                                    map.put("remark", getString(R.string.string_97));
                                    map.put("amount", "+" + getResources().getString(R.string.lable_coin, StringUtil.convertString(trade
                                            .getTRAMOUNT().replace("-", ""))));
                                } else {
                                    map.put("remark", getString(R.string.string_98));
                                    map.put("amount", "-" + getResources().getString(R.string.lable_coin, StringUtil.convertString(trade
                                            .getTRAMOUNT())));
                                }
                                break;

                            // Types 12 to 14 use hard-coded Chinese labels and build the amount by
                            // adding " 元" directly, not through the lable_coin resource.
                            case 12:
                                map.put("remark", "洗浴用水");
                                map.put("amount", "-" + StringUtil.convertString(trade.getTRAMOUNT()) + " 元");
                                break;

                            case 13:
                                map.put("remark", "照明用电");
                                map.put("amount", "-" + StringUtil.convertString(trade.getTRAMOUNT()) + " 元");
                                break;

                            case 14:
                                map.put("remark", "空调用电");
                                map.put("amount", "-" + StringUtil.convertString(trade.getTRAMOUNT()) + " 元");
                                break;
                            case 20:
                                map.put("remark", getString(R.string.string_99));
                                map.put("amount", "+" + getResources().getString(R.string.lable_coin, StringUtil.convertString(trade
                                        .getTRAMOUNT())));
                                break;
                            // Like type 0 in this table, a negative amount is passed on with its
                            // own "-" and no sign put in front; otherwise "+" is put in front.
                            case 21:
                                map.put("remark", getString(R.string.string_100));
                                String amount = trade.getTRAMOUNT();
                                if (amount.contains("-")) {
                                    map.put("amount", getResources().getString(R.string.lable_coin, StringUtil.convertString(amount)));
                                } else {
                                    map.put("amount", "+" + getResources().getString(R.string.lable_coin,
                                            StringUtil.convertString(amount)));
                                }
                                break;
                            case 30:
                                map.put("remark", getString(R.string.string_101));
                                map.put("amount", "+" + getResources().getString(R.string.lable_coin, StringUtil.convertString(trade
                                        .getTRAMOUNT())));
                                break;
                            case 40:
                                map.put("remark", getString(R.string.string_102));
                                break;
                            // Types 51 and 52 show the other party's customer name in place of the
                            // merchant name.
                            case 51:
                                map.put("remark", getString(R.string.string_103));
                                map.put("amount", "+" + getResources().getString(R.string.lable_coin, StringUtil.convertString(trade
                                        .getTRAMOUNT())));
                                map.put("merchantN", trade.getOPCUSTNAME());
                                break;
                            case 52:
                                map.put("remark", getString(R.string.string_104));
                                map.put("amount", "-" + getResources().getString(R.string.lable_coin, StringUtil.convertString(trade
                                        .getTRAMOUNT())));
                                map.put("merchantN", trade.getOPCUSTNAME());
                                break;
                            case 60:
                                map.put("remark", getString(R.string.string_105));
                                break;
                            case 61:
                                map.put("remark", getString(R.string.string_106));
                                break;
                            case 78:
                                map.put("remark", getString(R.string.string_107));
                                map.put("amount", "+" + getResources().getString(R.string.lable_coin, StringUtil.convertString(trade
                                        .getTRAMOUNT())));
                                break;
                            case 81:
                                map.put("remark", getString(R.string.string_108));
                                map.put("amount", "-" + getResources().getString(R.string.lable_coin, StringUtil.convertString(trade
                                        .getTRAMOUNT())));
                                break;
                            case 82:
                                map.put("remark", getString(R.string.string_109));
                                map.put("amount", "+" + getResources().getString(R.string.lable_coin, StringUtil.convertString(trade
                                        .getTRAMOUNT())));
                                break;
                            case 90:
                                map.put("remark", getString(R.string.string_110));
                                map.put("amount", "-" + getResources().getString(R.string.lable_coin, StringUtil.convertString(trade
                                        .getTRAMOUNT())));
                                break;
                            case 91:
                                map.put("remark", getString(R.string.string_111));
                                map.put("amount", "+" + getResources().getString(R.string.lable_coin, StringUtil.convertString(trade
                                        .getTRAMOUNT())));
                                break;
                            case 103:
                                map.put("remark", getString(R.string.string_101));
                                map.put("amount", "+" + getResources().getString(R.string.lable_coin, StringUtil.convertString(trade
                                        .getTRAMOUNT())));
                                break;
                            // A negative amount is shown as "-" plus the unsigned value, and a
                            // positive one gets no sign, so the icon check below marks only the
                            // negative case as an expense.
                            case 104:
                                String TRAMOUNT = trade.getTRAMOUNT();
                                map.put("remark", getString(R.string.string104));
                                if (TRAMOUNT.contains("-")) {
                                    map.put("amount", "-" + getResources().getString(R.string.lable_coin, StringUtil.convertString(TRAMOUNT
                                            .replace("-", ""))));
                                } else {
                                    map.put("amount", getResources().getString(R.string.lable_coin, StringUtil
                                            .convertString(TRAMOUNT)));
                                }
                                break;
                        }
                    }

                    // The icon depends only on whether the final "amount" text starts with "-"; a
                    // row with no amount, or with any other first character, gets the income icon.
                    // Drawable ids are stored as decimal strings, because the map holds only
                    // strings.
                    if (map.get("amount") != null && map.get("amount").startsWith("-")) {
                        map.put("icon", String.valueOf(R.drawable.ico_trade_expense));
                    } else {
                        map.put("icon", String.valueOf(R.drawable.ico_trade_income));
                    }
                    // Card accounts keep only transaction types 10 and 11. With TRCATE "0", the
                    // first table has a case for 11 but none for 10, so a type-10 row keeps the
                    // server remark and has no amount.
                    if ("0".equals(ACCTTYPE)) {
                        String type = trade.getTRTYPE();
                        if (Integer.valueOf(type) == 10 || Integer.valueOf(type) == 11) {
                            list.add(map);
                        }
                    } else {
                        list.add(map);
                    }
                    // The same list is handed to the adapter again and refreshed once per
                    // transaction, not once per page. The else branch only matters if adapter has
                    // not been assigned.
                    adapter.init(this, list);

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    else {
                        stickyLV.setAdapter(adapter);
                    }

                }
            } else {
                // 没有交易数据时弹出提示信息
                ToastUtil.showToast(this, R.string.null_get_trade, Toast.LENGTH_SHORT);
            }

        } else {
            // An empty return code and a code with no stored message are both dropped without any
            // toast.
            if (!TextUtils.isEmpty(code)) {
                String errorCode = SharedPreferencesUtil.getErrorCode(code);
                if (!TextUtils.isEmpty(errorCode)) {
                    ToastUtil.showToast(this, errorCode, Toast.LENGTH_SHORT);
                }
            }
        }
    }

    /**
     * Sends the same JSON body to the same URL as getTradeList and handles the reply the same way,
     * then ends the load-more. pageNo always holds the number of the next page to ask for: init
     * sends page 1 and sets it to 2; a later page moves it on only once it arrived, so a failed
     * page is asked again.
     */
    public void getNextTradeList(TradeInfoReq tradeReq) {
        // The load-more path always ends in loadingFinished, on success and on failure, which is
        // what lets OnLoadingMore send the next request.
        Gson gson = new Gson();
        String reqParam = gson.toJson(tradeReq);

        AsyncHttpHelper.getInstance().post(
                this,
                (HBApplication.REQURL + ConfigUtil.getPropertiesURL(this,
                        "getTrade_url")), reqParam, new HttpCallBack<TradeQueryRsp>() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          String rawJsonResponse, TradeQueryRsp response) {
                        checkVerifyResult(response);
                        // The code is read again after checkVerifyResult. With "AAAAAAA" the page
                        // counts as fetched even if it had no rows, so the next load-more asks for
                        // the page after it.
                        if ("AAAAAAA".equals(response.getRETCODE()))
                            pageNo++;
                        loadingFinished();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, String rawJsonData,
                                          TradeQueryRsp errorResponse) {
                        super.onFailure(statusCode, headers, throwable, rawJsonData,
                                errorResponse);
                        loadingFinished();
                    }
                });

    }

}
