/*
 * A transfer screen for a person whose QR code was scanned. It reads a PersonQRData from the
 * "person" extra and shows the payee's name, a fixed amount if the code carries one, and its mark.
 * On creation it pushes a message naming the current user to the channel "qrc/paying/" plus the
 * payee account code, then requests the payee's photo. The pay button checks the amount, builds a
 * CardInfo and opens PasswordPayPopupWindow. That popup's callback starts
 * ScanPayPersonResultActivity and closes this screen.
 */
package com.seltarix.icm.csdlxy.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.seltarix.icm.csdlxy.HBApplication;
import com.seltarix.icm.csdlxy.R;
import com.seltarix.icm.csdlxy.adapter.MyListViewAdapter;
import com.seltarix.icm.csdlxy.bean.CardInfo;
import com.seltarix.icm.csdlxy.bean.GetPhotoRsp;
import com.seltarix.icm.csdlxy.bean.UserInfo;
import com.seltarix.icm.csdlxy.control.ICMProgressDialog;
import com.seltarix.icm.csdlxy.qrpay.AsyncCallBack;
import com.seltarix.icm.csdlxy.qrpay.QRPaymentManager;
import com.seltarix.icm.csdlxy.qrpay.bean.PersonQRData;
import com.seltarix.icm.csdlxy.qrpay.bean.QRPaidResult;
import com.seltarix.icm.csdlxy.util.ConfigUtil;
import com.seltarix.icm.csdlxy.util.SharedPreferencesUtil;
import com.seltarix.icm.csdlxy.util.StringUtil;
import com.seltarix.icm.csdlxy.util.ToastUtil;
import com.seltarix.icm.push.DeviceService;

public class ScanPayPersonActivity extends BaseActivity implements OnClickListener{

	private Context mContext;

	private ICMProgressDialog m_pDialog;
	private ImageView iv_back;
	private ImageView person_photo_img;
	private TextView person_name_text;
	private TextView person_money_text;
	private TextView person_mark_text;
	private EditText edit_money;
	private EditText edit_mark;
	private Button btn_pay;

	/**
	 * Comes from the "person" extra and is read in onCreate without a null check, so the launcher
	 * must always supply it.
	 */
	private PersonQRData personQrData;
	private PasswordPayPopupWindow passWindow;
	/**
	 * Holds the amount in the same unit as personQrData.getAmount(): either that value as is, or
	 * the typed text after yuanToFen.
	 */
	private String payMoney;
	private String payMark;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_pay_person);
		mContext = this;

		TextView tvTitle = (TextView) findViewById(R.id.header_white_title);
		tvTitle.setText(getString(R.string.lable_account_trans));

		iv_back = (ImageView) findViewById(R.id.header_white_btn_back);
		btn_pay = (Button) findViewById(R.id.btn_pay);
		iv_back.setOnClickListener(this);
		btn_pay.setOnClickListener(this);

		Bundle bundle = getIntent().getExtras();

		person_photo_img = (ImageView) findViewById(R.id.person_photo_img);
		personQrData = (PersonQRData) bundle.getSerializable("person");
		person_name_text = (TextView) findViewById(R.id.person_name_text);
		person_money_text = (TextView) findViewById(R.id.person_money_text);
		person_mark_text = (TextView) findViewById(R.id.person_mark_text);
		edit_money = (EditText) findViewById(R.id.edit_money);
		edit_mark = (EditText) findViewById(R.id.edit_mark);

		m_pDialog = new ICMProgressDialog(this);
		m_pDialog.setTitle(getString(R.string.string_waitting));

		// In both branches the money field stays visible and person_money_text stays hidden. With
		// a fixed amount the field is pre-filled with fenToYuan of it and disabled, so the user
		// cannot change it.
		if(personQrData.isHasAmount()) {//有金额
			edit_money.setVisibility(View.VISIBLE);
			person_money_text.setVisibility(View.GONE);
			person_name_text.setText(getString(R.string.string_zz,personQrData.getAccName()));
			person_money_text.setText("¥" + StringUtil.fenToYuan(personQrData.getAmount()) + " 元");
			edit_money.setText(StringUtil.fenToYuan(personQrData.getAmount()));
			edit_money.setEnabled(false);
		}else {
			edit_money.setVisibility(View.VISIBLE);
			person_money_text.setVisibility(View.GONE);
			person_name_text.setText(getString(R.string.string_zz,personQrData.getAccName()));
		}

		if(!StringUtil.isBlank(personQrData.getMark())){
			person_mark_text.setVisibility(View.VISIBLE);
			person_mark_text.setText(personQrData.getMark());
		}

		//加载用户头像
		loadUserPhoto();
	}

	/**
	 * 加载用户头像
	 */
	private void loadUserPhoto(){
		if(null != personQrData && !StringUtil.isBlank(personQrData.getAccCode())){
			//1、push
			String otherParty = "qrc/paying/" + personQrData.getAccCode();
			// The logged-in user is read from shared preferences under "login"/"UserInfo" and used
			// without a check, so a stored user must exist.
			UserInfo userInfo = (UserInfo) SharedPreferencesUtil.getObject("login", "UserInfo");
			QRPaidResult qrPaidResult = new QRPaidResult();
			qrPaidResult.setUserId(userInfo.getACCCODE());
			qrPaidResult.setName(userInfo.getACCNAME());
			String msg = new Gson().toJson(qrPaidResult);
			// The push goes out before the photo request and does not depend on that request's
			// result.
			DeviceService.pushMsg(otherParty, msg);
			//2、获取头像
			String host = HBApplication.REQURL + ConfigUtil.getPropertiesURL(mContext, "getPicByCustNO_url");
			String param = "";
			String custNo = personQrData.getAccCode();
			m_pDialog.show();
			// The payee code is appended unencoded as the CUSTNO query parameter, and the body
			// param is an empty string.
			QRPaymentManager.getInstance().getHttpRequest(this, host + "?CUSTNO=" + custNo, param, false, new AsyncCallBack() {
				@Override
				public void onCompleted(boolean success, Object result) {
					// The dialog is hidden whatever the outcome. A failed request leaves the photo
					// view as laid out, and so does a reply that comes after the screen is gone.
					if(null != m_pDialog && m_pDialog.isShowing()){
						m_pDialog.hide();
					}
					// isDestroyed() keeps Glide and the toast from touching a screen that has
					// already been torn down.
					if (success && !isDestroyed()) {
						String json = (String) result;
						// The callback result is cast to String, so a success always has to
						// deliver JSON text.
						GetPhotoRsp photoRsp = new Gson().fromJson(json, GetPhotoRsp.class);

						// Only this exact RETCODE loads the photo. Any other code leaves the
						// layout's image in place and shows a getphoto_error toast.
						if ("AAAAAAA".equals(photoRsp.getRETCODE())) {
							// The photo path is the IMGHEX value appended under /attachment/ on
							// HBApplication.URL.
							String photoUrl = HBApplication.URL + "/attachment/" + photoRsp.getIMGHEX();
							// The default user icon covers loading, a failed load and a null URL.
							// CircleTransform is applied to whatever image loads.
							Glide.with(mContext).load(photoUrl )
									.error(R.drawable.ico_default_usr_pic)
									.placeholder(R.drawable.ico_default_usr_pic)
									.fallback(R.drawable.ico_default_usr_pic)
									.transform(new MyListViewAdapter.CircleTransform(mContext)).into(person_photo_img);
						} else {
							ToastUtil.showToast(ScanPayPersonActivity.this, R.string.getphoto_error);
						}
					}
				}
			});
		}
	}

	private void PayConfirm(){
		// The keyboard is hidden before the popup opens, and only while the money field is shown.
		if(edit_money.getVisibility() == View.VISIBLE){
			//隐藏软键盘
			InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		String money = edit_money.getText().toString().trim();

		// A fixed QR amount always wins over the field. For example, an amount of "1000" makes
		// payMoney "1000" whatever the field shows; without one, the trimmed text goes through
		// yuanToFen.
		if(personQrData.isHasAmount()){
			payMoney = personQrData.getAmount();
		}else {
			payMoney = StringUtil.yuanToFen(money);
		}

		// Only a value equal to "0" after trimming is refused here, with the string_zzz toast.
		if(payMoney.trim().equals("0")) {
			ToastUtil.showToast(getApplicationContext(), getString(R.string.string_zzz), Toast.LENGTH_SHORT);
			return;
		}

		payMark = edit_mark.getText().toString().trim();
		CardInfo cardInfo = new CardInfo();
		cardInfo.setCARDTYPE("4");// 二维码支付
		cardInfo.setQrCode(personQrData.getRawData());
		cardInfo.setPayMoney(payMoney);
		cardInfo.setRemarks(payMark);
		// CardInfo carries the raw QR text, the amount, the remark and the payee account code into
		// the password popup.
		cardInfo.setReceiveAccCode(personQrData.getAccCode());

		//输入密码界面
		passWindow = new PasswordPayPopupWindow(ScanPayPersonActivity.this,cardInfo,pwdVerifyCallback);
		// The popup is anchored at the bottom centre of the R.id.ll view.
		passWindow.showAtLocation((View) findViewById(R.id.ll), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * Either way, the first onResult opens the result screen, passing the money, payStatus and
	 * payee name. It does not look at isVerifySuccess or result, and then finishes this screen.
	 */
	private PasswordPayPopupWindow.PwdVerifyCallback pwdVerifyCallback = new PasswordPayPopupWindow.PwdVerifyCallback() {
		@Override
		public void onResult(boolean isVerifySuccess,final CardInfo cardInfo,String result) {
			String money = cardInfo.getPayMoney();

			Intent intent = new Intent(mContext,ScanPayPersonResultActivity.class);
			intent.putExtra("money",money);
			intent.putExtra("payStatus",cardInfo.getPayStatus());
			intent.putExtra("accName", personQrData.getAccName());
			startActivity(intent);
			finish();
		}

		// This overload does nothing, so a call through it leaves the screen open.
		@Override
		public void onResult(String result) {

		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the progress dialog from outliving the activity's window.
		if(null != m_pDialog){
			m_pDialog.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_pay:
			String inputMoney = edit_money.getText().toString().trim();
			// Refused only when the QR code has no amount and the field is empty. A QR amount
			// alone is enough to continue.
			if(TextUtils.isEmpty(personQrData.getAmount()) && TextUtils.isEmpty(inputMoney)) {
				ToastUtil.showToast(getApplicationContext(), getString(R.string.string_zzzz), Toast.LENGTH_SHORT);
			}else {
				PayConfirm();
			}

			break;
		case R.id.header_white_btn_back:
			finish();
			break;
		default:
			break;
		}
	}
}
