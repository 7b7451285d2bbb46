/*
 * Lets the user bind or change the bank card for a card account, enter the holder's name and
 * certificate details, optionally pick an agreed recharge type, and submit after a password check.
 * onCreate reads the cached UserInfo and the CardInfo extra and sets the switch flags; initView
 * then shows the matching views, while getUserInfo and loadCertTypeList fill the form and the
 * certificate wheel asynchronously. onClick validates the form, packs an encrypted payload with
 * GwUtil.packageEncNew, and opens PasswordPopupWindow; a correct password posts it through
 * chgCardLoadParam, and checkChgResult updates CardInfo and the cached UserInfo, then returns with
 * result code 3. Listeners, click cases and HTTP callbacks all share LOADTYPE, bankCardBinded,
 * agreementRecharge, certTypeInfo and the keyboard/edit flags.
 */
package com.seltarix.icm.csdlxy.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.seltarix.icm.csdlxy.HBApplication;
import com.seltarix.icm.csdlxy.R;
import com.seltarix.icm.csdlxy.adapter.AgreementChoiceListViewAdapter;
import com.seltarix.icm.csdlxy.bean.CardInfo;
import com.seltarix.icm.csdlxy.bean.QCRuleInfo;
import com.seltarix.icm.csdlxy.bean.UserInfo;
import com.seltarix.icm.csdlxy.control.ICMProgressDialog;
import com.seltarix.icm.csdlxy.control.MyListView;
import com.seltarix.icm.csdlxy.control.SoftKeyBoardListener;
import com.seltarix.icm.csdlxy.control.wheel.widget.OnWheelChangedListener;
import com.seltarix.icm.csdlxy.control.wheel.widget.WheelView;
import com.seltarix.icm.csdlxy.control.wheel.widget.adapters.ArrayWheelNewAdapter;
import com.seltarix.icm.csdlxy.entity.req.AccInfoReq;
import com.seltarix.icm.csdlxy.entity.req.CardLoadParamReq;
import com.seltarix.icm.csdlxy.entity.resp.AccInfoRsp;
import com.seltarix.icm.csdlxy.entity.resp.BaseRsp;
import com.seltarix.icm.csdlxy.entity.resp.CertTypeInfo;
import com.seltarix.icm.csdlxy.entity.resp.CertTypeRsp;
import com.seltarix.icm.csdlxy.entity.resp.QCRuleQueryRsp;
import com.seltarix.icm.csdlxy.lan.LocalManageUtil;
import com.seltarix.icm.csdlxy.sm.GwUtil;
import com.seltarix.icm.csdlxy.util.AsyncHttpHelper;
import com.seltarix.icm.csdlxy.util.ConfigUtil;
import com.seltarix.icm.csdlxy.util.HttpCallBack;
import com.seltarix.icm.csdlxy.util.SharedPreferencesUtil;
import com.seltarix.icm.csdlxy.util.ToastUtil;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 全存账户中 账户设置页面
 *
 */
public class CardOpenAgreeQCActivity extends BaseActivity implements View.OnClickListener,OnWheelChangedListener {

    /** 绑定银行卡开关图片 */
    private ImageView switch_image;
    /** 开通约定充值开关图片 */
    private ImageView agreement_recharge_switch;
    /** header title view **/
    private TextView tv;
    /** 进度条 **/
    private ICMProgressDialog m_pDialog ;
    /** 账户信息 **/
    private UserInfo userInfo;
    /** 卡信息 **/
    private CardInfo cardInfo;
    /**  进入银行卡管理界面的银行号 **/
    private String bankCardNo;
    /** CardInfo 中获取的约定充值方式 **/
    private String LOADTYPE;
    /** 约定充值列表 */
    private MyListView myListView;
    /** 为true更改银行卡，fale 表示关闭了绑定银行卡 **/
    private boolean bankCardBinded = false;
    /** 为true开通约定充值方式，false关闭约定充值方式 **/
    private boolean agreementRecharge = false;
    /** 为true表示离线卡 **/
    private boolean isOfflineCard= false;
    /** 界面来源 **/
    private String pay_set;
    /** 交易密码窗口 controller **/
    private PasswordPopupWindow passWindow;
    /** 证件类型列表 **/
    private ArrayList<CertTypeInfo> certList = new ArrayList<CertTypeInfo>();
    /** 证件类型 **/
    private CertTypeInfo certTypeInfo = null;
    /** 更改证件类型  rl布局**/
    private RelativeLayout rl_IdType;
    /** 更改证件类型  取消**/
    private  TextView tv_IdType_cancle;
    /** 更改证件类型  滚动轮**/
    private WheelView wh_IdType_time;
    /** 更改证件类型  完成**/
    private TextView tv_placeIdType_sure;
    /** 开通约定还款 的布局 */
    private RelativeLayout is_open_agreement_recharge;
    /** 证件类型 */
    private TextView edtCertType;
    /** 银行卡号 */
    private EditText etBankCardNo;
    /** 姓名 */
    private EditText edtName;
    /** 证件号 */
    private EditText edtCertNo;
    /** 确认按钮 */
    private Button btnConfirm;

    /** 约定充值列表List */
    private List<QCRuleInfo> list;

    /** 签约状态 */
    private String SIGNSTATE = "";

    /** 点击软键盘 **/
    private boolean isClickEdit = false;
    /** 软键盘点击后 text发生变化 **/
    private boolean isEditTextChange = false;

    /** 操作类型 **/
    private String operate = "";

    private ImageView btn_back;
    /**
     * The adapter reports the chosen recharge type here; LOADTYPE is then sent in the confirm
     * payload, and it is copied into cardInfo on success only when agreementRecharge is on.
     */
    private AgreementChoiceListViewAdapter.AgreementChoiceCallBack callBack = new AgreementChoiceListViewAdapter.AgreementChoiceCallBack() {
        @Override
        public void onResult(String type) {
            LOADTYPE = type;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_card_agree_quancun);
        // A single dialog is created up front and reused by loadAgreementList and
        // chgCardLoadParam, which hide rather than dismiss it; onDestroy dismisses it.
        m_pDialog = new ICMProgressDialog(this);
        m_pDialog.setTitle(R.string.progress_dialog_verify);
        Intent intent = getIntent();
        userInfo = (UserInfo) SharedPreferencesUtil.getObject("login", "UserInfo");
        // The caller must put a serializable CardInfo under "cardInfo", because its getters are
        // called right below without a null check.
        cardInfo = (CardInfo) intent.getSerializableExtra("cardInfo");
        // A value of "yes" makes the confirm request send ACCTTYPE "2" instead of the card's own
        // account type.
        pay_set = getIntent().getStringExtra("pay_set");

        // operate only feeds the title choice in initView.
        operate = getIntent().getStringExtra("operate");

        TextView textViewRight = (TextView) findViewById(R.id.header_white_right_txt);
        textViewRight.setVisibility(View.INVISIBLE);
        bankCardNo = cardInfo.getCARDBANKACCOUNT();
        LOADTYPE = cardInfo.getLOADTYPE();
        // Both branches set bankCardBinded to true, so the binding switch starts on.
        // agreementRecharge is decided only when the stored account is not "" (a null account also
        // takes this branch): an empty LOADTYPE leaves the recharge switch off, and any other
        // value, including null, turns it on.
        if("".equals(bankCardNo)){
            bankCardBinded = true;
        }else{
            bankCardBinded = true;
            //当CardInfo中获取的约定充值方式为空时 按钮的状态为关闭状态
            if ("".equals(LOADTYPE)){

                agreementRecharge = false;
            }else{
                agreementRecharge = true;
            }

        }

        // Any CARDTYPE other than "1", including null, marks the card as offline; this only
        // affects the recharge switch image in initView.
        if(!"1".equals(cardInfo.getCARDTYPE())){
            isOfflineCard = true;
        }

        // The field first shows the masked number with the cursor at the end; the TextWatcher is
        // attached only afterwards, so this initial text does not count as a user edit.
        etBankCardNo = (EditText)findViewById(R.id.bankCardNo);
        //显示脱敏后的银行卡号
		etBankCardNo.setText(maskCardNo(bankCardNo));
		//默认光标位置在末尾
		etBankCardNo.setSelection(etBankCardNo.getText().toString().length());

        btnConfirm = (Button)findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(this);

        //init controller
        initView();

        // Opening the keyboard hides the certificate wheel panel, and if the card field has focus
        // it moves the cursor to the end and sets isClickEdit. isClickEdit decides at confirm time
        // whether the field text is taken exactly as typed.
        SoftKeyBoardListener.setListener(this, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {

            @Override
            public void keyBoardShow(int height) {
                rl_IdType.setVisibility(View.GONE);
                if(etBankCardNo.hasFocus()){
                    etBankCardNo.setSelection(etBankCardNo.getText().toString().length());
                    isClickEdit = true;
                }
            }

            @Override
            public void keyBoardHide(int height) {
                isClickEdit = false;
            }
        });

        // Every text change sets isEditTextChange, and nothing in this class resets it. The
        // setText calls in the focus listener count as changes too.
        etBankCardNo.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                isEditTextChange = true;
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        // On the first focus with the keyboard closed and no edits, the masked text is swapped for
        // the full bankCardNo so the real number can be edited; for example "6222********7890"
        // becomes the full 16 digits. In the other cases the current text is set again unchanged.
        etBankCardNo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    if(isClickEdit){
                        etBankCardNo.setText(etBankCardNo.getText().toString());
                    }else{
                        if(isEditTextChange){
                            etBankCardNo.setText(etBankCardNo.getText().toString());
                        }else{
                            etBankCardNo.setText(bankCardNo);
                        }
                    }
                }
            }
        });
        // Both requests run asynchronously and independently; the certificate wheel reads
        // certList, so it only has entries after loadCertTypeList succeeds.
        getUserInfo();
        loadCertTypeList();
    }

    /**
     * Null or empty input gives "". Input longer than 12 characters keeps its first and last four
     * around eight stars, so a 19-digit "6222021234567890123" becomes "6222********0123"; every
     * masked result is 16 characters long. Input of 12 or fewer characters is returned as is.
     */
    public String maskCardNo(String cardNo){

        StringBuilder stringBuilder = new StringBuilder();
        if(TextUtils.isEmpty(cardNo)){
            stringBuilder.append("");
        }else if(!TextUtils.isEmpty(cardNo) && (cardNo.length() > 12)){
            stringBuilder.append(cardNo.substring(0, 4)).append("********").append(cardNo.substring(cardNo.length() - 4, cardNo.length()));
        }else{
            stringBuilder.append(cardNo);
        }
        return stringBuilder.toString();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a showing dialog from outliving its activity window.
        if(m_pDialog != null){
            m_pDialog.dismiss();
        }
    }

    /**
     * Must run after onCreate has assigned etBankCardNo, because it attaches a click listener to
     * that field; it binds the remaining views and sets switch images and visibility from the
     * flags computed in onCreate.
     */
    protected void initView(){
        is_open_agreement_recharge = (RelativeLayout) findViewById(R.id.is_open_agreement_recharge);
        agreement_recharge_switch = (ImageView) findViewById(R.id.agreement_recharge_switch);

        // 证件类型
        edtCertType = (TextView) findViewById(R.id.edtCertType);

        rl_IdType = (RelativeLayout) findViewById(R.id.rl_IdType);
        // 证件类型
        wh_IdType_time = (WheelView) findViewById(R.id.wh_IdType_time);

        agreement_recharge_switch.setOnClickListener(this);

        btn_back = (ImageView) findViewById(R.id.header_white_btn_back);
        tv_IdType_cancle = (TextView) findViewById(R.id.tv_IdType_cancle);
        tv_placeIdType_sure = (TextView) findViewById(R.id.tv_placeIdType_sure);
        edtName = (EditText) findViewById(R.id.edtName);
        edtCertNo = (EditText) findViewById(R.id.edtCertNo);

        btn_back.setVisibility(View.VISIBLE);
        btn_back.setOnClickListener(this);
        tv_IdType_cancle.setOnClickListener(this);
        tv_placeIdType_sure.setOnClickListener(this);

        //触发我的银行卡编辑
        etBankCardNo.setOnClickListener(this);

        tv = (TextView)findViewById(R.id.header_white_title);
        // Both branches set the same title, so operate does not change what is shown.
        if(TextUtils.isEmpty(operate)){
            tv.setText(getString(R.string.lable_bind_card));
        }else{
            tv.setText(getString(R.string.lable_bind_card));
        }
        switch_image = (ImageView) findViewById(R.id.img_switch);
        switch_image.setOnClickListener(this);

        myListView = (MyListView) findViewById(R.id.agreement_recharge_listview);

        // With binding on, the card field is editable, and the agreement layout and the list are
        // hidden in every branch. For offline cards only the recharge switch image reflects
        // agreementRecharge.
        if(bankCardBinded){
            switch_image.setImageResource(R.drawable.btn_on);
            //文本框可编辑
            etBankCardNo.setEnabled(true);
            if(isOfflineCard){
                is_open_agreement_recharge.setVisibility(View.GONE);
                if(agreementRecharge){
                    myListView.setVisibility(View.GONE);
                    agreement_recharge_switch.setImageResource(R.drawable.btn_on);
                }else{
                    myListView.setVisibility(View.GONE);
                    agreement_recharge_switch.setImageResource(R.drawable.btn_off);
                }
            }else{
                myListView.setVisibility(View.GONE);
                is_open_agreement_recharge.setVisibility(View.GONE);
            }
        }else{
            // With binding off, the card field is disabled and both recharge views are hidden.
            switch_image.setImageResource(R.drawable.btn_off);
            //文本框禁止编辑
            etBankCardNo.setEnabled(false);
            is_open_agreement_recharge.setVisibility(View.GONE);
            myListView.setVisibility(View.GONE);
        }


    }

    /**
     * 获取约定充值方式的接口请求
     */
    public void loadAgreementList(){

        // Fetches the recharge types as plain JSON (ORGID, token, mobile) rather than encrypted,
        // posting to REQURL plus the agreement_query_url property. A success code stores RESLIST
        // and rebuilds the list adapter; any other code shows a toast, and a transport failure
        // only hides the dialog.
        m_pDialog.setTitle(getString(R.string.lable_bindcard_qc));
        m_pDialog.show();

        Gson gson = new Gson();
        String reqParam = null;
        Map<String,String> map=new HashMap<>();
        map.put("ORGID", HBApplication.getOrgId());
        map.put("token", HBApplication.getToken());
        map.put("mobile",HBApplication.getMOBILENO());
        reqParam = gson.toJson(map);

        AsyncHttpHelper.getInstance().post(this, new StringBuilder(String.valueOf(HBApplication.REQURL)).append(ConfigUtil.getPropertiesURL(this, "agreement_query_url")).toString(), reqParam, new HttpCallBack<QCRuleQueryRsp>() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  String rawJsonResponse, QCRuleQueryRsp response) {
                if(m_pDialog!=null && m_pDialog.isShowing()){
                    // hide() keeps the dialog object usable for the next show() call.
                    m_pDialog.hide();
                }
                String RETCODE = response.getRETCODE();
                if("AAAAAAA".equals(RETCODE)){

                    list = response.getRESLIST();
                    initListView();
                }else{

                    ToastUtil.showToast(CardOpenAgreeQCActivity.this, getString(R.string.lable_bindcard_qc1), Toast.LENGTH_SHORT);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, String rawJsonData, QCRuleQueryRsp errorResponse) {
                super.onFailure(statusCode, headers, throwable, rawJsonData,
                        errorResponse);
                if(m_pDialog!=null && m_pDialog.isShowing()){
                    m_pDialog.hide();
                }
            }
        });
    }

    /**
     * Builds a new adapter on each load, passing the current LOADTYPE and the callback that writes
     * the user's choice back into LOADTYPE.
     */
    public void initListView(){

        AgreementChoiceListViewAdapter agreementChoiceListViewAdapter = new AgreementChoiceListViewAdapter(this, list, LOADTYPE,callBack);
        myListView.setAdapter(agreementChoiceListViewAdapter);
    }

    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.tv_IdType_cancle:

                rl_IdType.setVisibility(View.GONE);

                break;
            // Commits the wheel's certTypeInfo (set when the wheel opens and on each scroll) to
            // the certificate field and switches its text to the dark color.
            case R.id.tv_placeIdType_sure:

                rl_IdType.setVisibility(View.GONE);
                edtCertType.setText(certTypeInfo.getCERTYPENAME());
                edtCertType.setTextColor(Color.parseColor("#282828"));

                break;

            //点击确认按钮
            case R.id.btn_confirm:

                // Checks run in order (name, certificate type, certificate number), and the first
                // failure shows a toast and breaks before any request is built. A certificate-type
                // text that contains the string_match_str resource text is also rejected.
                hideSoftInputWindow();
                String editName = edtName.getText().toString();
                if(TextUtils.isEmpty(editName)){
                    ToastUtil.showToast(this,R.string.lable_name_account);
                    break;
                }

                String certType = edtCertType.getText().toString();
                if(TextUtils.isEmpty(certType) || certType.contains(getResources().getString(R.string.string_match_str))){
                    ToastUtil.showToast(this,R.string.lable_idtypeoption_dialog);
                    break;
                }

                String certNo = edtCertNo.getText().toString();
                if(TextUtils.isEmpty(certNo)){
                    ToastUtil.showToast(this,R.string.lable_lable_idno_dialog);
                    break;
                }


                // Only ACCTTYPE and BANKNO are read back from this object; the body that is
                // actually posted is the encrypted map built below.
                final CardLoadParamReq cardParamReq = new CardLoadParamReq();
                cardParamReq.setORGID(HBApplication.getOrgId());
                cardParamReq.setACCID(HBApplication.getAccId());

                //把约定充值类型存入进 设置实体
                cardParamReq.setLOADTYPE(LOADTYPE);


                //把证件信息存入进 设置实体
                cardParamReq.setBANKACCTCERTNO(certNo);
                cardParamReq.setBANKACCTNAME(editName);
                // certTypeInfo comes either from getUserInfo's success (ID "01") or from the
                // wheel, and its ID is sent as the certificate type.
                cardParamReq.setBANKACCTCERTTYPE(certTypeInfo.getCERTYPEID());

                //设置账户类型
                if ("yes".equals(pay_set)) {

                    cardParamReq.setACCTTYPE("2");
                }else {
                    cardParamReq.setACCTTYPE(cardInfo.getACCTTYPE());
                }


                // Picks the card number to send. With the keyboard open, the text is used as
                // typed. With it closed, text still containing '*' means the masked value was
                // never edited, so the stored full number is used; otherwise the typed text is
                // used. Any result must be 16 to 19 characters, so "" or a 15-digit entry stops
                // with a toast.
                if(bankCardBinded){
                    String editTextCardNo = etBankCardNo.getText().toString();
                    String bankCardNoNew = "";
                    if(isClickEdit){
                        bankCardNoNew = editTextCardNo;
                    }else{
                        if (editTextCardNo.contains("*")) {
                            bankCardNoNew = bankCardNo;
                        }else{
                            bankCardNoNew = editTextCardNo;
                        }
                    }
                    if("".equals(bankCardNoNew)){
                        ToastUtil.showToast(this,getString(R.string.lable_input_bankno),Toast.LENGTH_SHORT);
                        break;
                    }
                    if(bankCardNoNew.length() < 16 || bankCardNoNew.length() > 19){
                        ToastUtil.showToast(this,getString(R.string.lable_input_bankno_16),Toast.LENGTH_SHORT);
                        break;
                    }
                    //设置银行卡号
                    cardParamReq.setBANKNO(bankCardNoNew);
                }else{
                    // With binding switched off an empty BANKNO is sent.
                    cardParamReq.setBANKNO("");
                }

                // The payload takes ORGID and ACCID from the cached UserInfo, while cardParamReq
                // above took them from HBApplication.
                final UserInfo userInfo = (UserInfo) SharedPreferencesUtil.getObject("login", "UserInfo");

                Map<String,String> data = new HashMap<String, String>();
                data.put("ORGID", userInfo.getORGID());
                data.put("ACCID", userInfo.getACCID());
                data.put("LOADTYPE", LOADTYPE);
                data.put("BANKACCTCERTNO", certNo);
                data.put("BANKACCTNAME", editName);
                data.put("BANKACCTCERTTYPE", certTypeInfo.getCERTYPEID());
                data.put("ACCTTYPE", cardParamReq.getACCTTYPE());
                data.put("BANKNO", cardParamReq.getBANKNO());

                // The encrypted string is fixed here, before the password window opens, so later
                // edits to the form do not change what chgCardLoadParam posts; the same
                // depositStateModify_url property key is used for the endpoint.
                final String encJson = GwUtil.packageEncNew(ConfigUtil.getPropertiesURL(this, "depositStateModify_url"), data);

                // Only a correct password triggers the request; otherwise nothing happens here.
                // passWindow is kept in a field because the failure paths dismiss it later.
                passWindow = new PasswordPopupWindow(CardOpenAgreeQCActivity.this, cardInfo, new PasswordPopupWindow.PwdVerifyCallback() {

                    @Override
                    public void onResult(boolean pwdCorrect, CardInfo cardInfo, String password) {
                        if(pwdCorrect){
                            chgCardLoadParam(encJson,cardParamReq.getBANKNO());
                        }
                    }
                });
                passWindow.showAtLocation((View) findViewById(R.id.modify_open_agreement_quancun_view), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
            // Switching binding on enables the card field and resets the recharge switch image to
            // off with its views hidden; switching it off disables the field and clears LOADTYPE
            // so no recharge type is sent. agreementRecharge itself is not changed in either case.
            case R.id.img_switch:
                bankCardBinded = !bankCardBinded;
                if(bankCardBinded){
                    switch_image.setImageResource(R.drawable.btn_on);
                    etBankCardNo.setEnabled(true);
                    if(isOfflineCard){
                        agreement_recharge_switch.setImageResource(R.drawable.btn_off);
                        is_open_agreement_recharge.setVisibility(View.GONE);
                        myListView.setVisibility(View.GONE);
                    }else{
                        agreement_recharge_switch.setImageResource(R.drawable.btn_off);
                        is_open_agreement_recharge.setVisibility(View.GONE);
                        myListView.setVisibility(View.GONE);
                    }

                }else{
                    switch_image.setImageResource(R.drawable.btn_off);
                    etBankCardNo.setEnabled(false);
                    is_open_agreement_recharge.setVisibility(View.GONE);
                    myListView.setVisibility(View.GONE);

                    LOADTYPE = "";
                }

                break;
            // Opening the wheel selects index 0 and sets certTypeInfo to certList.get(0), which
            // throws IndexOutOfBoundsException if loadCertTypeList has not added any entries yet.
            case R.id.edtCertType:
                hideSoftInputWindow();
                rl_IdType.setVisibility(View.VISIBLE);

                wh_IdType_time.addChangingListener(this);
                wh_IdType_time.setViewAdapter(new ArrayWheelNewAdapter<CertTypeInfo>(this, certList));
                wh_IdType_time.setVisibleItems(7);
                // 设置滚轮默认值
                wh_IdType_time.setCurrentItem(0);
                certTypeInfo = certList.get(0);
                break;
            // Turning the switch on shows the list and fetches the types. Turning it off uses
            // INVISIBLE, which keeps the list's space unlike the GONE used elsewhere, and clears
            // LOADTYPE.
            case R.id.agreement_recharge_switch:
                agreementRecharge = !agreementRecharge;
                if(agreementRecharge){
                    agreement_recharge_switch.setImageResource(R.drawable.btn_on);
                    myListView.setVisibility(View.VISIBLE);

                    loadAgreementList();
                }else{
                    agreement_recharge_switch.setImageResource(R.drawable.btn_off);
                    myListView.setVisibility(View.INVISIBLE);
                    LOADTYPE = "";
                }
                break;
            // Leaves without setting a result, so cardInfo and the cached user data stay
            // unchanged.
            case R.id.header_white_btn_back:
                finish();
                break;
        }
    }


    /**
     * 发送更改卡绑定信息的请求给服务器
     * @param reqParam
     * @param bankNO
     */
    public void chgCardLoadParam(String reqParam,final String bankNO) {

        // Posts the already encrypted body; the dialog keeps whatever title was last set. On
        // success the outcome is checked in checkChgResult. A transport failure closes the
        // password window and opens the failure result screen, and this activity stays open.
        m_pDialog.show();

        AsyncHttpHelper.getInstance().post(this, new StringBuilder(String.valueOf(HBApplication.REQURL)).append(ConfigUtil.getPropertiesURL(this, "depositStateModify_url")).toString(), reqParam, new HttpCallBack<BaseRsp>() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  String rawJsonResponse, BaseRsp response) {
                if(m_pDialog!=null && m_pDialog.isShowing()){
                    m_pDialog.hide();
                }
                checkChgResult(response,bankNO);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, String rawJsonData, BaseRsp errorResponse) {
                super.onFailure(statusCode, headers, throwable, rawJsonData,
                        errorResponse);
                if(m_pDialog!=null && m_pDialog.isShowing()){
                    m_pDialog.hide();
                }
                passWindow.dismiss();
                startActivity(OperationResultActivity.getIntent(CardOpenAgreeQCActivity.this,getString(R.string.lable_bindcard),false, getString(R.string.string_server_error)));
            }
        });
    }

    /**
     * On the success code, opens the success screen and updates cardInfo: when bound, the account
     * becomes bankNO and LOADTYPE is copied only if agreementRecharge is on; when unbound, both
     * become "". Any other non-empty code shows its mapped message (or nothing if unmapped) and
     * leaves the password window open. An empty or null code closes the window and shows the
     * failure screen.
     */
    private void checkChgResult(BaseRsp Rsp,String bankNO){
        String code = Rsp.getRETCODE();
        if ("AAAAAAA".equals(code)) {

            startActivity(OperationResultActivity.getIntent(this,getString(R.string.lable_bind_card),true, getString(R.string.lable_bindcard_success)));
            if (bankCardBinded) {
                cardInfo.setCARDBANKACCOUNT(bankNO);
                if(agreementRecharge){
                    //把 约定还款存放进实体
                    cardInfo.setLOADTYPE(LOADTYPE);
                }else{
                    cardInfo.setLOADTYPE("");
                }
            } else {
                cardInfo.setCARDBANKACCOUNT("");
                cardInfo.setLOADTYPE("");
            }

            // BANKACCOUNT is set to bankNO, which is "" when binding is off, and the object is
            // written back under the same keys it was read from.
            final UserInfo userInfo = (UserInfo) SharedPreferencesUtil.getObject("login", "UserInfo");
            userInfo.setBANKACCOUNT(bankNO);
            SharedPreferencesUtil.saveObject("login", "UserInfo", userInfo);

            Intent intent = new Intent();
            intent.putExtra("cardInfo", cardInfo);
            // Hands the updated cardInfo back to the caller with result code 3 before closing.
            setResult(3, intent);
            finish();

        } else {
            if (!TextUtils.isEmpty(code)) {
                String errorCode = SharedPreferencesUtil.getErrorCode(code);
                if (!TextUtils.isEmpty(errorCode)) {
                    ToastUtil.showToast(this, errorCode, Toast.LENGTH_SHORT);
                }
            } else {
                passWindow.dismiss();
                startActivity(OperationResultActivity.getIntent(this,getString(R.string.lable_bindcard),false, getString(R.string.lable_bindcard_fail),code));
            }
        }
    }

    /**
     * 获取证件类型list
     */
    public void loadCertTypeList(){
        // Sends an empty JSON object. A success code appends RESLIST to certList with addAll and
        // no clear, so each call adds entries; a failure leaves the list as it was.
        String reqParam = "{}";

        AsyncHttpHelper.getInstance().post(this, new StringBuilder(String.valueOf(HBApplication.REQURL)).append(ConfigUtil.getPropertiesURL(this,
                "certTypeList")).toString(), reqParam, new HttpCallBack<CertTypeRsp>() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  String rawJsonResponse, CertTypeRsp response) {
                if (response.getRETCODE().equals("AAAAAAA")){
                    certList.addAll(response.getRESLIST());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, CertTypeRsp errorResponse) {
                super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
            }
        });
    }
    /**
     * 获取用户基本信息
     */
    @SuppressLint("SimpleDateFormat")
    private void getUserInfo() {
        // Builds the account query from the default SharedPreferences: DEFAULT_ACCID and
        // DEFAULT_ORGID default to "", the latest notification ID defaults to "0", and VERSIONID
        // is the app's version code.
        Gson gson = new Gson();
        String reqParam = null;

        AccInfoReq req = new AccInfoReq();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String ACCID = preferences.getString("DEFAULT_ACCID","");
        req.setACCID(ACCID);
        String ORGID = preferences.getString("DEFAULT_ORGID","");
        req.setORGID(ORGID);

        String infoId = preferences.getString(HBApplication.getTAG_LATEST_NOTIFICATION(), "0");
        req.setINFOID(infoId);
        // The fallback start date formats the epoch with yyyyMMdd in the device's default time
        // zone, giving "19700101" at UTC or east of it and "19691231" west of it.
        String startDate = preferences.getString(HBApplication.getTAG_STARTDATE(), new SimpleDateFormat("yyyyMMdd").format(new Date(0L)));
        req.setSTARTDATE(startDate);
        req.setVERSIONID(String.valueOf(ConfigUtil.getVersionCode(this)));

        reqParam = gson.toJson(req);

        AsyncHttpHelper.getInstance().post(this, new StringBuilder(String.valueOf(HBApplication.REQURL)).append(ConfigUtil.getPropertiesURL(this,
                "queryAccInfo_url")).toString(), reqParam, new HttpCallBack<AccInfoRsp>() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  String rawJsonResponse, AccInfoRsp response) {
                // On success, fills the name and certificate number (the number field is locked
                // when it is non-empty), and presets certTypeInfo with ID "01", whose name is set
                // below.
                if (response.getRETCODE().equals("AAAAAAA")){
                    edtName.setText(response.getBANKNAME());
                    String BANKIDCARD = response.getBANKIDCARD();
                    if(!TextUtils.isEmpty(BANKIDCARD)){
                        edtCertNo.setEnabled(false);
                    }
                    edtCertNo.setText(BANKIDCARD);
                    edtCertType.setTextColor(Color.parseColor("#282828"));

                    certTypeInfo = new CertTypeInfo();
                    certTypeInfo.setCERTYPEID("01");
                    // 姓名光标移到末尾
                    edtName.setSelection(edtName.getText().toString().length());

                    // SIGNSTATE "1", "2" or "4" disables the certificate number, the card field
                    // and the confirm button; any other value leaves them as they were.
                    SIGNSTATE = response.getSIGNSTATE();
                    if("1".equals(SIGNSTATE) || "2".equals(SIGNSTATE) || "4".equals(SIGNSTATE)){

                        edtCertNo.setEnabled(false);
                        etBankCardNo.setEnabled(false);
                        btnConfirm.setEnabled(false);
                    }


                    // Only language setting 1 shows the English label; setting 2, a CN locale and
                    // every other case keep the Chinese label that simpleDes starts with.
                    String simpleDes = "身份证";
                    int savedLanguageType = LocalManageUtil.getSetLanguageLocaleInt(CardOpenAgreeQCActivity.this);
                    String country = "";

                    if (savedLanguageType == 1) {

                        simpleDes = "ID CARD";
                    }else if(savedLanguageType == 2){
                        // 中文
                        simpleDes =  "身份证";
                    }else{

                        Locale mLocale= LocalManageUtil.getLocale();
                        country = mLocale.getCountry();
                        if("CN".equals(country)){
                            simpleDes =  "身份证";
                        }
                    }
                    // The same label goes to the field and to certTypeInfo, so the confirm check
                    // reads a non-empty type, and the sure button shows the same name.
                    edtCertType.setText(simpleDes);
                    certTypeInfo.setCERTYPENAME(simpleDes);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, AccInfoRsp errorResponse) {
                super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
            }
        });
    }

    /**
     * 更新滚轮选中的证件类型
     */
    private void updateTimeIdType(){

        // Keeps certTypeInfo in step with the wheel by indexing certList with the current wheel
        // position.
        int pCurrent = wh_IdType_time.getCurrentItem();
        certTypeInfo = certList.get(pCurrent);
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {

        // Only changes from the certificate wheel update the selection.
        if (wheel == wh_IdType_time) {
            updateTimeIdType();

        }

    }
    /**
     * 隐藏键盘
     */
    public void hideSoftInputWindow() {

        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
