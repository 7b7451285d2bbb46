/*
 * Payment screen for a scanned merchant collection code. It reads the merchant QR data,
 * swept-order flag, transaction number and channel from the launching intent, and shows the
 * merchant name with either a fixed, locked amount or an editable yuan field. Pressing pay runs
 * PayConfirm, which settles the amount in fen, builds a CardInfo and opens the password popup;
 * pwdVerifyCallback then routes to a result screen and closes this one. A second path loads the
 * user's pay accounts into a picker, whose item listener builds the same CardInfo with a pay type
 * taken from the chosen account.
 */
package com.seltarix.icm.csdlxy.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.seltarix.icm.csdlxy.HBApplication;
import com.seltarix.icm.csdlxy.R;
import com.seltarix.icm.csdlxy.bean.CardInfo;
import com.seltarix.icm.csdlxy.entity.req.CardListInfoReq;
import com.seltarix.icm.csdlxy.entity.resp.CardListInfoRsp;
import com.seltarix.icm.csdlxy.qrpay.bean.MercQRData;
import com.seltarix.icm.csdlxy.util.AsyncHttpHelper;
import com.seltarix.icm.csdlxy.util.CashierInputFilter;
import com.seltarix.icm.csdlxy.util.ConfigUtil;
import com.seltarix.icm.csdlxy.util.HttpCallBack;
import com.seltarix.icm.csdlxy.util.StringUtil;
import com.seltarix.icm.csdlxy.util.ToastUtil;
import com.seltarix.icm.csdlxy.util.ViewUtils;

import cz.msebera.android.httpclient.Header;

import java.util.List;

/**
 * 收款码支付
 */
public class ScanPayMercActivity extends BaseActivity implements View.OnClickListener {

	private ImageView iv_back;
	private Button btn_pay;

	private ImageView merc_photo_img;

	private TextView merc_name_text;

	private TextView merc_money_text;

	private EditText edit_money;

	/**
	 * Replaced on each confirm or account pick; pwdVerifyCallback receives its outcome.
	 */
	private PasswordPayPopupWindow passWindow;

    private MallSelectPayTypeWindow passWindowPayType;

	private Context mContext;

	/**
	 * Amount in fen, set by PayConfirm and reused by the account-picker listener; it stays null
	 * until PayConfirm runs.
	 */
	private String payMoney;

	private MercQRData mercQrData;

	String chanel;

	/**
	 * Accounts from the last successful loadPayAccountData reply; onItemClickListener indexes this
	 * list by position.
	 */
	private List<CardInfo> list;

	/**
	 * Copied into the CardInfo only when sweptOrder is true; it is an empty string when the extra
	 * is absent.
	 */
	private String qrSweptTranNo ;

	private boolean sweptOrder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_pay_merchant);
		mContext=this;

		TextView tvTitle = (TextView) findViewById(R.id.header_white_title);
		tvTitle.setText(getString(R.string.string_6));
		iv_back = (ImageView) findViewById(R.id.header_white_btn_back);
		btn_pay = (Button) findViewById(R.id.btn_pay);
		iv_back.setOnClickListener(this);
		btn_pay.setOnClickListener(this);
		Bundle bundle = getIntent().getExtras();
		// getExtras() must be non-null and carry a MercQRData under merchant, since bundle and
		// mercQrData are dereferenced below without checks.
		sweptOrder = bundle.getBoolean("sweptOrder");
		qrSweptTranNo = bundle.getString("qrSweptTranNo","");//默认空串
		mercQrData = (MercQRData) bundle.getSerializable("merchant");
		chanel = bundle.getString("chanel");

		merc_photo_img = (ImageView) findViewById(R.id.merc_photo_img);
		merc_name_text = (TextView) findViewById(R.id.merc_name_text);
		merc_money_text = (TextView) findViewById(R.id.merc_money_text);

		edit_money = (EditText) findViewById(R.id.edit_money);

		//收款码输入金额的过滤器
		InputFilter[] FilterArray = new InputFilter[1];
		// setFilters below installs this single-element array as the field's whole filter list.
		FilterArray[0] = new CashierInputFilter();

		//设置默认图标样式
		Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ico_trade_expense);
		Bitmap circleIcon= ViewUtils.getCircleBitmap(icon);
		merc_photo_img.setImageBitmap(ViewUtils.scaleImage(circleIcon, 2.8f));
		//设置软键盘为带小数点的数字软键盘
		edit_money.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		//设置对应的filter
		edit_money.setFilters(FilterArray);

		//设置界面样式
		if(mercQrData.isHasAmount()){				// 有固定金额
			edit_money.setVisibility(View.VISIBLE);
			merc_money_text.setVisibility(View.GONE);
			String words = getString(R.string.error_23) + "&nbsp;<font color='#1b82d1'>" + mercQrData.getMercName() + "</font>&nbsp;";
			merc_name_text.setText(Html.fromHtml(words));
			// The QR amount is in fen; it is shown converted to yuan, and the field is locked so
			// the fixed amount cannot be edited.
			edit_money.setText(StringUtil.fenToYuan(mercQrData.getAmount()));
			edit_money.setEnabled(false);
		}else{										// 无固定金额
			edit_money.setVisibility(View.VISIBLE);
			merc_money_text.setVisibility(View.GONE);
			// Same layout as the fixed case, with an extra prompt appended and the field left
			// editable for the payer.
			String words = getString(R.string.error_23) + "&nbsp;<font color='#1b82d1'>" + mercQrData.getMercName() + "</font>&nbsp;" + getString(R.string.error_24);
			merc_name_text.setText(Html.fromHtml(words));
		}

	}


	private void PayConfirm()
	{
		// 隐藏系统键盘
		if(edit_money.getVisibility() == View.VISIBLE)
		{
			// The window token comes from whichever view has focus; with no focused view, the
			// keyboard is left alone.
			View focusView = getCurrentFocus();
			if (focusView != null) {
				((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}

		}
		String money = edit_money.getText().toString().trim();
		if (mercQrData.isHasAmount()) {
			payMoney = mercQrData.getAmount();// 固定金额是分单位
		} else {
			payMoney = StringUtil.yuanToFen(money);// 非固定金额是元单位
		}
		// Only the exact string "0" is rejected; both the fixed amount and the converted input
		// pass through this check.
		if (payMoney.trim().equals("0")) {
			ToastUtil.showToast(getApplicationContext(), getString(R.string.string_31), Toast.LENGTH_SHORT);
		} else {

			CardInfo cardInfo = new CardInfo();
			cardInfo.setCARDTYPE("3");
			cardInfo.setPayMoney(payMoney);
			cardInfo.setQrSweptOrder(sweptOrder);
			cardInfo.setPayChanel(chanel);
			cardInfo.setMerchantNo(mercQrData.getMercNo());
			// The zx channel sends the parsed QR code field; every other channel sends the raw
			// scanned data.
			if ("zx".equals(chanel)){
				cardInfo.setQrCode(mercQrData.getQrcode());
			}else {
				cardInfo.setQrCode(mercQrData.getRawData());
			}
			if (sweptOrder){
				cardInfo.setQrSweptTranNo(qrSweptTranNo);
			}
			// Pay type 1 is fixed on this path, whereas the account picker derives the pay type
			// through getOrderPayType.
			cardInfo.setPayType("1");
			passWindow = new PasswordPayPopupWindow(ScanPayMercActivity.this, cardInfo, pwdVerifyCallback);
			// Anchored at the bottom centre of the root layout with id ll.
			passWindow.showAtLocation((View) findViewById(R.id.ll), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
	}

	private PasswordPayPopupWindow.PwdVerifyCallback pwdVerifyCallback = new PasswordPayPopupWindow.PwdVerifyCallback(){

		// The password-only callback does nothing here; the flow continues through the card
		// overload.
		@Override
		public void onResult(String password) {
		}

		@Override
		public void onResult(boolean isUnionPay, CardInfo card, String trackNo) {
			String money = card.getPayMoney();
			String saleMoney = card.getSaleMoney();
			String payType = card.getPayType();
			Intent intent;
            // Pay type 2 goes to the waiting result screen and any other type to the plain result
            // screen. Both get the same extras, with saleMoney added only when it is non-empty.
            if ("2".equals(payType)) {
				intent = new Intent(ScanPayMercActivity.this, ScanPayMercResultWattingActivity.class);
				intent.putExtra("money", money);
				intent.putExtra("payStatus", card.getPayStatus());
				intent.putExtra("mercName", mercQrData.getMercName());
				intent.putExtra("payType", card.getPayType());
				if (!TextUtils.isEmpty(saleMoney)){
					intent.putExtra("saleMoney", saleMoney);
				}
			}else {
				intent = new Intent(ScanPayMercActivity.this, ScanPayMercResultActivity.class);
				intent.putExtra("money", money);
				intent.putExtra("payStatus", card.getPayStatus());
				intent.putExtra("mercName", mercQrData.getMercName());
				intent.putExtra("payType", card.getPayType());
				if (!TextUtils.isEmpty(saleMoney)){
					intent.putExtra("saleMoney", saleMoney);
				}
			}
			startActivity(intent);
			// Finishing removes this screen, so Back from the result screen does not return to the
			// payment form.
			finish();
		}
	};

	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			//确认按钮
			case R.id.btn_pay:
				String inputMoney = edit_money.getText().toString().trim();
				// Blocks only when the QR has no amount and nothing was typed; when the QR carries
				// an amount, PayConfirm runs even if the field is empty.
				if(TextUtils.isEmpty(mercQrData.getAmount())&&TextUtils.isEmpty(inputMoney)){//无固定金额、且输入空串报错
					ToastUtil.showToast(getApplicationContext(), getString(R.string.string_32), Toast.LENGTH_SHORT);
				}else {
					PayConfirm();//密码弹窗
				}
				break;
			case R.id.header_white_btn_back:
				this.finish();
				break;
		}
	}

	private void loadPayAccountData() {

		// Clears the old list before the request; a successful reply then replaces the reference
		// with the new list.
		if (list != null && list.size() > 0) {
            list.clear();
        }
		String accid = HBApplication.getAccId();
		final CardListInfoReq req = new CardListInfoReq();
		Gson gson = new Gson();
		req.setACCID(accid);
		// The request body is the plain JSON form of a request holding only the current account
		// id.
		String reqParam = gson.toJson(req);

		AsyncHttpHelper.getInstance().post(this,HBApplication.REQURL + ConfigUtil.getPropertiesURL(this, "payordqr"), reqParam, new HttpCallBack<CardListInfoRsp>(){

			@Override
			public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, CardListInfoRsp response) {

				// With the code AAAAAAA and a non-empty account list, the picker opens; an empty
				// list and any other code each show their own toast.
				if (response.getRETCODE().equals("AAAAAAA")) {
					list = response.getRESLIST();
					if(list!=null&&list.size()>0){
                        passWindowPayType = new MallSelectPayTypeWindow(ScanPayMercActivity.this, response.getRESLIST(), onItemClickListener);
                        passWindowPayType.showAtLocation((View) findViewById(R.id.ll), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
					}else {
						ToastUtil.showToast(ScanPayMercActivity.this, R.string.failure_get_pay_type, Toast.LENGTH_SHORT);
					}

				} else {
					ToastUtil.showToast(ScanPayMercActivity.this, getString(R.string.string_33), Toast.LENGTH_SHORT);
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, CardListInfoRsp errorResponse) {
				super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
			}
		});

	}

	/**
	 * 限制小数位数的过滤器
	 */
	public class DecimalDigitsInputFilter implements InputFilter {

		private final int decimalDigits;

		public DecimalDigitsInputFilter(int decimal_digits) {
			decimalDigits = decimal_digits;
		}
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
								   int dstart, int dend) {
			// Finds the first dot or comma already in the field; if there is none, every input is
			// accepted.
			int dotPos = -1;
			int len = dest.length();
			for (int i = 0; i < len; i++) {
				char c = dest.charAt(i);
				if (c == '.'|| c == ',') {
					dotPos = i;
					break;
				}
			}
			if (dotPos >= 0) {
				// protects against many dots
				if (source.equals(".") || source.equals(",")) {
					return "";
				}
				// if the text is entered before the dot
				if (dend <= dotPos) {
					// Edits that end at or before the separator change the integer part, so they
					// are not limited.
					return null;
				}
				// With decimalDigits 2, dest "1.2" gives 3 - 1 = 2, which is not over the limit,
				// so one more digit is accepted. Dest "1.25" gives 3, so further input after the
				// separator is dropped by returning the empty string.
				if (len - dotPos > decimalDigits) {
					return "";
				}
			}

			return null;
		}
	}

    /**
     * Maps account type 00 to pay type 1, 06 to 3 and 07 to 2; any other type, or null, yields an
     * empty string.
     */
    private String getOrderPayType(CardInfo info)
    {
        String payType = "";
        if("00".equals(info.getACCOUNTTYPE())){
            payType = "1";
        }else if("06".equals(info.getACCOUNTTYPE())){
            payType = "3";
        }else if("07".equals(info.getACCOUNTTYPE())){
            payType = "2";
        }
        return payType;
	}

    AdapterView.OnItemClickListener onItemClickListener=new AdapterView.OnItemClickListener(){
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
        // The picker is closed first, whatever item was chosen.
        if (passWindowPayType!=null){
            passWindowPayType.dismiss();
        }
        if(list != null && list.size() > 0)
        {

            CardInfo cardInfo =  new CardInfo();
            cardInfo.setCARDTYPE("3");
            cardInfo.setPayMoney(payMoney);
            cardInfo.setQrSweptOrder(sweptOrder);
            cardInfo.setPayChanel(chanel);
            cardInfo.setMerchantNo(mercQrData.getMercNo());
            if ("zx".equals(chanel)) {
                cardInfo.setQrCode(mercQrData.getQrcode());
            } else {
                cardInfo.setQrCode(mercQrData.getRawData());
            }
            if (sweptOrder) {
                cardInfo.setQrSweptTranNo(qrSweptTranNo);
            }


            //根据所选账户类型确定支付类型
            cardInfo.setPayType(getOrderPayType(list.get(position)));


            passWindow = new PasswordPayPopupWindow(ScanPayMercActivity.this, cardInfo, pwdVerifyCallback);
            passWindow.showAtLocation((View) findViewById(R.id.ll), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

        }
    }
    };


}
