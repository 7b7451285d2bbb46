/*
 * Shows the user's payment code as an inline barcode and QR code, redrawn from a pool of codes
 * held by QRPaymentManager. Each onResume checks the network and calls checkApplyCode, which
 * either applies for codes behind a progress dialog or starts a timer. The timer fires at once and
 * then every 60 seconds, posting to the main thread to take the current code, redraw the images
 * and top up the pool when five or fewer remain. Tapping the barcode or QR code enlarges it in a
 * full-screen popup, and onPause stops the timer. Failures show a dialog whose cancel button
 * finishes the activity and whose retry button calls checkApplyCode again.
 */
package com.seltarix.icm.csdlxy.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.zxing.QRCodeUtil;
import com.google.zxing.WriterException;
import com.seltarix.icm.csdlxy.R;
import com.seltarix.icm.csdlxy.adapter.OnMultiClickListener;
import com.seltarix.icm.csdlxy.bean.UserInfo;
import com.seltarix.icm.csdlxy.control.ICMProgressDialog;
import com.seltarix.icm.csdlxy.control.SystemBarTintManager;
import com.seltarix.icm.csdlxy.entity.resp.RspHeadInfo;
import com.seltarix.icm.csdlxy.qrpay.AsyncCallBack;
import com.seltarix.icm.csdlxy.qrpay.QRPaymentManager;
import com.seltarix.icm.csdlxy.qrpay.bean.UserPayCodeCreateReq;
import com.seltarix.icm.csdlxy.qrpay.bean.UserPayCodeCreateRsp;
import com.seltarix.icm.csdlxy.util.IPhoneDialogUtil;
import com.seltarix.icm.csdlxy.util.InternetUtil;
import com.seltarix.icm.csdlxy.util.SharedPreferencesUtil;
import com.seltarix.icm.csdlxy.util.ToastUtil;
import com.seltarix.icm.csdlxy.util.ViewUtils;

import java.util.Timer;
import java.util.TimerTask;

public class QRPaymentActivity extends BaseActivity implements View.OnClickListener{
	public static final String TAG = "QRPaymentActivity";
	private LinearLayout code_img_layout;
	private ImageView barcodeImg;
	private ImageView qrcodeImg;
	private TextView receive_pay_text;
	private TextView code_update_text;
	private TextView barcode_text;
	private ICMProgressDialog m_pDialog;
	private ImageView iv_back;
	private Context mContext;
	/**
	 * Built on the main thread with the activity, so runnables posted from the timer thread run
	 * where views and dialogs may be touched.
	 */
	private Handler handler = new Handler();
	/**
	 * Set together with mTimerTask in initUpdateCodeTimer and cleared together in onPause, so the
	 * two are null or non-null as a pair.
	 */
	private Timer mTimer;
	private TimerTask mTimerTask;
	/**
	 * Last non-empty code taken from the pool; every barcode and QR bitmap, inline or enlarged, is
	 * encoded from this value.
	 */
	private String contentQRCode;
	private PopupWindow fullImageWindow; // 查看条码大图效果弹出框
	private ImageView winImgView;
	private TextView winTextView;
	/**
	 * Records which kind of image the popup holds, so a timer refresh redraws the same kind while
	 * the popup is open.
	 */
	private boolean isShowQR;
	private ExitBroadcastReceiver exitBroadcastReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qr_payment);
		//状态栏设定
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {  
	        setTranslucentStatus(true);  
	        SystemBarTintManager tintManager = new SystemBarTintManager(this);  
	        tintManager.setStatusBarTintEnabled(true);  
	        tintManager.setStatusBarTintResource(R.color.color_bg_blue);  
	    } 
		mContext = this;
		code_img_layout = (LinearLayout) findViewById(R.id.code_img_layout);
		//菜单样式设定
		TextView titleview = (TextView)$(R.id.header_text);
		ViewUtils.setDrawableLeft(mContext, titleview, 14);
		//页面样式设定
		TextView tvTitle = (TextView) findViewById(R.id.header_white_title);
		tvTitle.setText(getString(R.string.string_pay_code));
		iv_back = (ImageView) findViewById(R.id.header_white_btn_back);
		iv_back.setOnClickListener(this);
		barcode_text = (TextView) findViewById(R.id.barcode_text);
		barcodeImg = (ImageView) findViewById(R.id.barcode_img);
		qrcodeImg = (ImageView) findViewById(R.id.qrcode_img);
		receive_pay_text = (TextView) findViewById(R.id.receive_pay);
		ViewUtils.setDrawableLeft(mContext, receive_pay_text, 38);
		code_update_text = (TextView) findViewById(R.id.code_update_text);
		barcode_text.setText(getString(R.string.string_pay_code1));
		code_update_text.setText(getString(R.string.string_pay_code2));
		qrcodeImg.setOnClickListener(this);
		receive_pay_text.setOnClickListener(this);
		m_pDialog = new ICMProgressDialog(this);
		m_pDialog.setTitle(getString(R.string.string_waitting));
		// The receiver registered here is unregistered in onDestroy, so the two calls must stay
		// paired over the activity's lifetime.
		setupBroadcastReceiver();
		
		//点击图片全屏显示
		setupBarCodeClickEvent();
		//设定提示图标
		ViewUtils.setDrawableLeft(mContext, receive_pay_text, 18);
		// Must run before any fullShow method, because those dereference winTextView, winImgView
		// and fullImageWindow without null checks.
		initPopWindow();
	}
	
	private void setupBroadcastReceiver() {
		exitBroadcastReceiver = new ExitBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ExitBroadcastReceiver.ACTION_EXIT_ACTIVITY);
		registerReceiver(exitBroadcastReceiver, filter);		
	}
	
	//条形码点击处理
	private void setupBarCodeClickEvent() {
		barcode_text.setOnClickListener(new OnMultiClickListener() {
			
			@Override
			public void onMultiClick(View v) {
				// Asks for landscape; once the rotation reaches onConfigurationChanged, that
				// method shows the enlarged barcode, so this listener does not draw anything
				// itself.
				QRPaymentActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		});
		barcodeImg.setOnClickListener(new OnMultiClickListener() {
			
			@Override
			public void onMultiClick(View v) {
				QRPaymentActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);				
			}
		});
	}

	/**
	 * Starts the refresh cycle: with no codes left in the pool it hides the images and applies for
	 * more, and starts the timer only on success; otherwise it starts the timer directly.
	 */
	private void checkApplyCode() {
		int codeNum = QRPaymentManager.getInstance().getAvailUserPayCode(mContext);
		if(codeNum == 0){
			code_img_layout.setVisibility(View.GONE);
			receive_pay_text.setVisibility(View.GONE);
			m_pDialog.show();
			UserInfo userInfo = (UserInfo)SharedPreferencesUtil.getObject("login", "UserInfo");
			UserPayCodeCreateReq req =  new UserPayCodeCreateReq();
			req.setAcodeId(userInfo.getACCCODE());
			QRPaymentManager.getInstance().applyUserPayCode(mContext, req, new AsyncCallBack() {
				
				@Override
				public void onCompleted(boolean success, Object obj) {
					// The progress dialog is hidden before either branch, so it never stays up
					// behind the error dialog.
					if(m_pDialog != null && m_pDialog.isShowing()){
						m_pDialog.hide();
					}
					if (success) {
						// 更新二维码图片
						initUpdateCodeTimer();
					} else {
						// Message choice: offline gives net_error; a response code with a mapped
						// text gives that text; a response code with no mapped text leaves netStr
						// empty; no response code gives lable_qrcode2.
						String netStr = "";
						RspHeadInfo rspnInfo = null;
						// The cast sits inside the try, so a null obj or one of another type
						// leaves rspnInfo null and falls through to the generic message.
						try {
							UserPayCodeCreateRsp rsp = 
									(UserPayCodeCreateRsp)obj;
							rspnInfo = rsp.getRspnInfo();
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (!InternetUtil.isNetWorking(QRPaymentActivity.this)) {
							netStr = getString(R.string.net_error);							
						} else {
							if (rspnInfo != null
									&& !TextUtils.isEmpty(rspnInfo
											.getCode())) {
								String errorCodeMsg = SharedPreferencesUtil
										.getErrorCode(rspnInfo.getCode());
								if (!TextUtils.isEmpty(errorCodeMsg)) {
									netStr = errorCodeMsg;
								}
							} else {
								netStr = getString(R.string.lable_qrcode2);
							}
						}
						// The first button finishes the activity; the second reruns
						// checkApplyCode, which counts the pool again before applying.
						IPhoneDialogUtil.showDialog(
								mContext,
								getString(R.string.lable_qrcode3),
								netStr,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										IPhoneDialogUtil.dismissDialog();	
										finish();
									}
								},
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										IPhoneDialogUtil.dismissDialog();
										//重新申请一次二维码
										checkApplyCode();
									}
								}, getString(R.string.cancel),
								getString(R.string.retry));

					}
				}
			});
		}else{
			// 更新二维码图片
			initUpdateCodeTimer();				
		}
	}
	
	private void initUpdateCodeTimer() {
		// Cancelling the old timer first keeps retry and resume paths from leaving two tasks
		// refreshing at once.
		if(mTimer != null && mTimerTask != null){
			mTimer.cancel();
			mTimer = null;
			mTimerTask.cancel();
			mTimerTask = null;
		}
		// 更新二维码图片
		mTimer = new Timer();
		mTimerTask = new TimerTask() {
			@Override
			public void run() {
				synchUpdateCodeImg();
			}
		};
		// 立即开始调度,每间隔60秒重复
		mTimer.schedule(mTimerTask, 0, 60 * 1000);
	}
	
	private void makeBarAndQrCode() {
		// The layout was hidden while codes were being applied for, so it is shown again as soon
		// as images are drawn.
		if(code_img_layout.getVisibility() == View.GONE){
			code_img_layout.setVisibility(View.VISIBLE);
			receive_pay_text.setVisibility(View.VISIBLE);
		}
		try {
			//生成条形码
			int height = ViewUtils.getScreenHeight(mContext);
			int width = ViewUtils.getScreenWidth(mContext);
			// Barcode is 95% of screen width by 15% of height and the QR code a square of 45%
			// width; for 1080 by 1920 that is 1026 by 288 and 486.
			int barcodeH = (int) (height * 0.15);
			int barcodeW = (int) ((width * 0.95));
			int qrcodeW = (int) ((width * 0.45));
			barcodeImg.setImageBitmap(QRCodeUtil.creatBarcode(mContext,contentQRCode, barcodeW, barcodeH,false));
			// The ImageView is sized to the barcode bitmap so the drawn bars are not rescaled.
			ViewGroup.LayoutParams barcodeLayout = barcodeImg.getLayoutParams();
			barcodeLayout.height = barcodeH;
			barcodeLayout.width = barcodeW;
			barcodeImg.setLayoutParams(barcodeLayout);
			//生成二维码
			qrcodeImg.setImageBitmap(QRCodeUtil.createQRCode(contentQRCode, qrcodeW));
		} catch (WriterException e) {
			e.printStackTrace();
		}
	}
	
	private void synchUpdateCodeImg() {
		// Runs on the timer thread, so all work is posted to the main-thread handler.
		handler.post(new Runnable() {		
			@Override
			public void run() {
				//更新二维码
				if (!InternetUtil.isNetWorking(QRPaymentActivity.this)) {
					//无网络的情况
					int codeNum = QRPaymentManager.getInstance().getAvailUserPayCode(mContext);
					// Offline with an empty pool, the images are hidden and the cancel/retry
					// dialog is shown; the code below still runs afterwards.
					if(codeNum == 0){
						code_img_layout.setVisibility(View.GONE);
						String netStr = getString(R.string.lable_qrcode1);
						IPhoneDialogUtil.showDialog(
								mContext,
								getString(R.string.lable_qrcode3),
								netStr,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										IPhoneDialogUtil.dismissDialog();	
										finish();
									}
								},
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										IPhoneDialogUtil.dismissDialog();
										//重新申请一次二维码
										checkApplyCode();
									}
								}, getString(R.string.cancel),
								getString(R.string.retry));						
					}					

					String code = QRPaymentManager.getInstance().getUserPayCode(mContext);
					// A null or empty code leaves contentQRCode and the images unchanged.
					if(code != null && !code.equals("")){
						contentQRCode = code;
						updateCodeImg();							
					}					
				} else {	
					//有网络的情况
					String code = QRPaymentManager.getInstance().getUserPayCode(mContext);
					if(code != null && !code.equals("")){
						contentQRCode = code;
						updateCodeImg();							
					}
					//支付码剩余不多于5个时,继续申请支付码
					if(QRPaymentManager.getInstance().getAvailUserPayCode(mContext) <= 5){
						UserPayCodeCreateReq req =  new UserPayCodeCreateReq();
						UserInfo userInfo = (UserInfo)SharedPreferencesUtil.getObject("login", "UserInfo");
						req.setAcodeId(userInfo.getACCCODE());
						QRPaymentManager.getInstance().applyUserPayCode(mContext, req, new AsyncCallBack() {
							
							@Override
							public void onCompleted(boolean success, Object obj) {
								// Success only logs; the new codes are taken on the next timer
								// tick.
								if (success) {
									Log.i(TAG, "付款码申请成功");
								} else {
									String netStr = "";
									code_img_layout.setVisibility(View.GONE);
									RspHeadInfo rspnInfo = null;
									try {
										UserPayCodeCreateRsp rsp = 
												(UserPayCodeCreateRsp)obj;
										rspnInfo = rsp.getRspnInfo();
									} catch (Exception e) {
										e.printStackTrace();
									}
									// Offline here uses lable_qrcode1, the same text as the
									// offline check at the top of this runnable, not the net_error
									// used in checkApplyCode.
									if (!InternetUtil.isNetWorking(QRPaymentActivity.this)) {
										netStr = getString(R.string.lable_qrcode1);							
									} else {
										if (rspnInfo != null
												&& !TextUtils.isEmpty(rspnInfo
														.getCode())) {
											String errorCodeMsg = SharedPreferencesUtil
													.getErrorCode(rspnInfo.getCode());
											if (!TextUtils.isEmpty(errorCodeMsg)) {
												netStr = errorCodeMsg;
											}
										} else {
											netStr = getString(R.string.lable_qrcode2);
										}
									}
									IPhoneDialogUtil.showDialog(
											mContext,
											getString(R.string.lable_qrcode3),
											netStr,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog, int which) {
													IPhoneDialogUtil.dismissDialog();	
													finish();
												}
											},
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog, int which) {
													IPhoneDialogUtil.dismissDialog();
													//重新申请一次二维码
													checkApplyCode();
												}
											}, getString(R.string.cancel),
											getString(R.string.retry));

								}
							}
						});
					}					
				}
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		//判断网络状况,没网络活动关闭
		if (!InternetUtil.isNetWorking(this)) {
			String str = getResources().getString(R.string.net_error);
			ToastUtil.showToast(this, str);
			finish();
		} else {
			checkApplyCode();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// 取消定时器
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
			mTimerTask.cancel();
			mTimerTask = null;
		}
	}
	
	/**
	 * Redraws whatever is visible: the enlarged image of the kind recorded in isShowQR if the
	 * popup is open, otherwise the inline pair.
	 */
	private void updateCodeImg() {
		if(fullImageWindow != null && fullImageWindow.isShowing()){
			if(isShowQR){
				fullShowQrImg();
			}else{
				fullShowBarImg();
			}
		}else{
			makeBarAndQrCode();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in onCreate; the progress dialog is dismissed so it does
		// not outlive the activity.
		unregisterReceiver(exitBroadcastReceiver);
		if (m_pDialog != null) {
			m_pDialog.dismiss();
		}
	}
	
	@Override
	public void onClick(View v) {
		// The barcode views are not handled here; setupBarCodeClickEvent gives them their own
		// listeners.
		switch (v.getId()) {
		case R.id.qrcode_img:
			fullShowQrImg();			
			break;
		case R.id.receive_pay:{
			Intent intent = new Intent(this, QRCollectMoneyActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.header_white_btn_back:
			finish();
			break;
		default:
			break;
		}
	}
	
	//显示条形码大图显示
	private void fullShowBarImg() {
		winTextView.setVisibility(View.VISIBLE);
		winTextView.setText(getString(R.string.lable_sacn_code_notice));
		int height = ViewUtils.getScreenHeight(mContext);
		int width = ViewUtils.getScreenWidth(mContext);
		// Enlarged barcode is 75% of screen width by 45% of height; for a width of 1920 and a
		// height of 1080 that is 1440 by 486.
		int barcodeH = (int) (height * 0.45);
		int barcodeW = (int) ((width * 0.75));
		winImgView.setImageBitmap(QRCodeUtil.creatBarcode(mContext, contentQRCode, barcodeW, barcodeH,true));
		isShowQR = false;
		fullImageWindow.showAtLocation((View) findViewById(R.id.ll), Gravity.CENTER, 0, 0);
	}

	//显示二维码大图显示
	private void fullShowQrImg() {
		// The scan notice is shown only with the enlarged barcode, so it is hidden for the QR
		// code.
		winTextView.setVisibility(View.GONE);
		int width = ViewUtils.getScreenWidth(mContext);
		int qrcodeW = (int) ((width * 0.75));
		try {
			Bitmap newBitmap = QRCodeUtil.createQRCode(contentQRCode,
					qrcodeW);
			winImgView.setImageBitmap(newBitmap);
		} catch (WriterException e) {
			e.printStackTrace();
		}
		isShowQR = true;
		fullImageWindow.showAtLocation((View) findViewById(R.id.ll), Gravity.CENTER, 0, 0);
	}
	
	/**
	 * The popup is inflated once and reused; every fullShow call only swaps its bitmap and caption
	 * before showing it centred over R.id.ll.
	 */
	@SuppressLint("InflateParams")
	private void initPopWindow() {
		View view = LayoutInflater.from(this).inflate(
				R.layout.activity_image_full, null);
		winTextView = (TextView) view.findViewById(R.id.code_text);
		winTextView.setTextColor(Color.parseColor("#e0483e"));
		winImgView = (ImageView) view.findViewById(R.id.code_img);
		fullImageWindow = new PopupWindow(view,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		fullImageWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		view.setOnClickListener(new OnMultiClickListener() {

			@Override
			public void onMultiClick(View v) {
				// Tapping anywhere in the popup restores portrait and closes it, matching the
				// back-key path in onBackPressed.
				QRPaymentActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				fullImageWindow.dismiss();
			}
		});
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Landscape shows the enlarged barcode; portrait redraws the inline images at the new
		// screen size, and closing the popup is left to the tap and back handlers.
		boolean landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
		if(landscape){
			//横屏
			//显示条形码大图显示
			fullShowBarImg();
		}else{
			//竖屏
			makeBarAndQrCode();
		}
	}
	
	@Override
	public void onBackPressed() {
		// The first back press only closes the popup and restores portrait; a second one leaves
		// the activity.
		if(fullImageWindow != null && fullImageWindow.isShowing()){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			fullImageWindow.dismiss();
		}else{
			super.onBackPressed();
		}
	}
	
	/**
	 * An inner, non-static class so it can reach the enclosing activity's mContext; it finishes
	 * the activity for any intent that matches the filter set in setupBroadcastReceiver.
	 */
	public class ExitBroadcastReceiver extends BroadcastReceiver {
		public static final String ACTION_EXIT_ACTIVITY = "com.seltarix.icm.csdlxy.actin.ACTION_EXIT_ACTIVITY";

		@Override
		public void onReceive(Context context, Intent intent) {
			((Activity)mContext).finish();
		}
	}
}
