/*
 * Shows the details of one QR payment that arrive as intent extras. Each onResume reads the trade
 * type, the trade number and a serialized QRPaidResult from the current intent, copies the
 * original and paid amounts, and then calls loadTradeInfo to fill the views. onNewIntent swaps in
 * the new intent, so the following onResume shows the newer trade. Expense trades show the payee,
 * a red negative amount, and the original amount and discount when these differ. Revenue trades
 * show the payer and a green positive amount, then fetch the payer's photo asynchronously and load
 * it with Glide.
 */
package com.seltarix.icm.csdlxy.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.seltarix.icm.csdlxy.HBApplication;
import com.seltarix.icm.csdlxy.R;
import com.seltarix.icm.csdlxy.adapter.MyListViewAdapter;
import com.seltarix.icm.csdlxy.control.ICMProgressDialog;
import com.seltarix.icm.csdlxy.qrpay.AsyncCallBack;
import com.seltarix.icm.csdlxy.qrpay.QRPaymentManager;
import com.seltarix.icm.csdlxy.qrpay.bean.QRPaidResult;
import com.seltarix.icm.csdlxy.util.NumberValidationUtils;
import com.seltarix.icm.csdlxy.util.StringUtil;

public class QRTradeResultActivity extends BaseActivity implements View.OnClickListener{
	private static final String TAG = "QRTradeResultActivity";
	/**
	 * Compared against the "type" extra; a missing extra reads as 0, which matches neither
	 * constant.
	 */
	public final static int REVENUE_TRADE = 2;
	public final static int EXPENSE_TRADE = 1;
	private int tradeType;
	private String tradeNo;
	private QRPaidResult payInfo;
	private ImageView iv_back;
	private ICMProgressDialog m_pDialog;
	private Context mContext;
	private TextView name_text,money_text,codeNo_text,type_text,remark_text,orimoney_text,sale_text;
	private TextView trade_date_text,enter_date_text;
	ImageView iv;
	/**
	 * Copied from payInfo in onResume; the empty default means no original amount, so no discount
	 * is shown.
	 */
	private String oriAmount = "";
	
	private String amount = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice_trade_result);
		mContext = this;
		TextView tvTitle=(TextView)findViewById(R.id.header_white_title);
		tvTitle.setText(getString(R.string.jiaoyi));
		
		iv_back=(ImageView)findViewById(R.id.header_white_btn_back);
		iv_back.setOnClickListener(this);
		name_text = (TextView)(findViewById(R.id.name_text));
		money_text = (TextView)findViewById(R.id.money_text);
		codeNo_text = (TextView)findViewById(R.id.codeNo_text);
		type_text = (TextView)findViewById(R.id.type_text);
		trade_date_text = (TextView)findViewById(R.id.trade_date_text);
		enter_date_text = (TextView)findViewById(R.id.enter_date_text);
		remark_text = (TextView)findViewById(R.id.remark_text);
		orimoney_text= (TextView)findViewById(R.id.orimoney_text);
		sale_text= (TextView)findViewById(R.id.sale_text);
		iv = (ImageView)findViewById(R.id.iv);
	}
	/**
	 * Needs tradeType, payInfo, oriAmount and amount already set by onResume. Amounts are strings
	 * passed through StringUtil.fenToYuan before formatting.
	 */
	private void loadTradeInfo(){
		// A new intent may follow a trade with a discount, so its views start hidden again.
		orimoney_text.setVisibility(View.GONE);
		sale_text.setVisibility(View.GONE);
		if (tradeType == EXPENSE_TRADE) {
			if (!TextUtils.isEmpty(oriAmount)) {
				// Equal amounts mean no discount, so only the plain negative amount is shown.
				if(!oriAmount.equals(amount)){
					orimoney_text.setVisibility(View.VISIBLE);
					orimoney_text.setText(getString(R.string.string_1, StringUtil
							.fenToYuan(oriAmount)));
					money_text.setText(getString(R.string.string_2, StringUtil
							.fenToYuan(amount)));
					// parseInt runs only when both strings pass isRealNumber; otherwise the
					// original amount still shows but the discount line stays hidden.
					if(NumberValidationUtils.isRealNumber(oriAmount)
							&&NumberValidationUtils.isRealNumber(amount)){
						sale_text.setVisibility(View.VISIBLE);
						// Example: oriAmount "1000" and amount "800" give discount 200, which is
						// passed to fenToYuan as "200".
						int discount = Integer.parseInt(oriAmount)
								- Integer.parseInt(amount);
						sale_text.setText(getString(R.string.string_3, StringUtil
								.fenToYuan(discount + "")));
					}
					sale_text.setTextColor(getResources().getColor(R.color.color_text_red));
					orimoney_text.setTextColor(getResources().getColor(R.color.color_text_red));
				}else{
					orimoney_text.setVisibility(View.GONE);
					money_text.setText("- "+ getResources().getString(R.string.lable_coin, StringUtil
							.fenToYuan(payInfo.getAmount())));
				}
				
			} else {
				orimoney_text.setVisibility(View.GONE);
				money_text.setText("- "+ getResources().getString(R.string.lable_coin, StringUtil
						.fenToYuan(payInfo.getAmount())));
			}
			name_text.setText(payInfo.getPayeeName());
			money_text.setTextColor(getResources().getColor(R.color.color_text_red));
			type_text.setText(getString(R.string.string_4));
			codeNo_text.setText(payInfo.getPayeeId());
		} else if (tradeType == REVENUE_TRADE) {
			name_text.setText(payInfo.getName());
			money_text.setText("+ "+ getResources().getString(R.string.lable_coin, StringUtil
					.fenToYuan(payInfo.getAmount())));
			money_text.setTextColor(getResources().getColor(R.color.color_text_light_green));
			type_text.setText(getString(R.string.string_5));
			codeNo_text.setText(payInfo.getUserId());

		}
		// The trade date and the entry date both show the same pay time.
		trade_date_text.setText(payInfo.getPayTime());
		enter_date_text.setText(payInfo.getPayTime());
		remark_text.setText(payInfo.getRemarks());
		Drawable img=null;
		// Any type other than REVENUE_TRADE gets the expense icon, including a type that matches
		// neither constant.
		if(tradeType == REVENUE_TRADE){
			img=getResources().getDrawable(R.drawable.ico_default_usr_pic);
		}else
			img=getResources().getDrawable(
					R.drawable.ico_trade_expense);
			
			iv.setImageDrawable(img);
			// Expense trades end here with the static icon; only revenue trades look up a photo.
			if(tradeType==EXPENSE_TRADE)
			{
				
				return;
			}
			
			
			// Looks up the photo by the payer's user id; the callback's obj is used as a file
			// path.
			QRPaymentManager.getInstance().getUserPhoto(this,payInfo.getUserId(), new AsyncCallBack() {
				
				@Override
				public void onCompleted(boolean isOK,Object obj) {
					// On failure nothing changes, so the default user icon set above stays.
					if(isOK)
					{
						try
						{
							String filePath=HBApplication.URL+ "/attachment/"+obj;
							
								// Placeholder, error and fallback all use the default user icon,
								// so the view keeps an image while loading or if the load fails.
								Glide.with(QRTradeResultActivity.this)
								.load(filePath)
								.error(R.drawable.ico_default_usr_pic)
								.placeholder(R.drawable.ico_default_usr_pic).fallback(R.drawable.ico_default_usr_pic)
								.transform(new MyListViewAdapter.CircleTransform(QRTradeResultActivity.this))
								.into(iv);
						}
						catch (Exception e)
						{
							e.printStackTrace();
							
						}
					}
					
				}
			});
			
			
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (m_pDialog != null)
			m_pDialog.dismiss();
	}
	@Override
	public void onResume(){
		super.onResume();
		Intent intent=getIntent();
		tradeType = intent.getExtras().getInt("type");
		tradeNo = intent.getExtras().getString("tradeNo");
		Log.i(TAG, "交易号:"+tradeNo);
		payInfo = (QRPaidResult) intent.getExtras().getSerializable("payInfo");
		
		oriAmount = payInfo.getOriAmount();
		amount = payInfo.getAmount();
		
		m_pDialog = new ICMProgressDialog(mContext);
		m_pDialog.setTitle(getString(R.string.lable_loading));
		loadTradeInfo();
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			// Replacing the stored intent lets the onResume that follows read the new trade's
			// extras.
			setIntent(intent);
		}
	}
	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		case R.id.header_white_btn_back:
			finish();
			break;
		}
	}
}
