/*
 * Finds a QR code in live camera frames, asks the server what kind of code it is, and opens the
 * matching payment or water control screen. The camera is opened in onResume and released in
 * onPause. The preview starts only once both camera and surface exist, whichever arrives second.
 * Each frame is decoded unless a server lookup is pending, and after the response picks the next
 * screen this one finishes.
 */
package com.seltarix.icm.csdlxy.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.seltarix.icm.csdlxy.HBApplication;
import com.seltarix.icm.csdlxy.R;
import com.seltarix.icm.csdlxy.qrpay.bean.MercQRData;
import com.seltarix.icm.csdlxy.qrpay.bean.PersonQRData;
import com.seltarix.icm.csdlxy.qrpay.bean.QRCodeInfoRsp;
import com.seltarix.icm.csdlxy.util.AsyncHttpHelper;
import com.seltarix.icm.csdlxy.util.ConfigUtil;
import com.seltarix.icm.csdlxy.util.HttpCallBack;
import com.seltarix.icm.csdlxy.util.ToastUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import cz.msebera.android.httpclient.Header;

/**
 * 扫一扫：识别相机画面中的二维码，按服务器识别的类型打开向商户付款、转账或水控页面
 */
public class ScanQRcodeActivity extends BaseActivity implements View.OnClickListener, SurfaceHolder.Callback, Camera.PreviewCallback {

	/** 页面在前台时打开的相机 */
	private Camera camera;

	/** 预览画面的 Surface，创建之后才能开始预览 */
	private SurfaceHolder surface;

	/** 正在向服务器识别的码，识别结束前不再处理新的画面 */
	private String decoding;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_qrcode);
		TextView tvTitle = (TextView) findViewById(R.id.header_white_title);
		tvTitle.setText(getIntent().getStringExtra("operate"));
		findViewById(R.id.header_white_btn_back).setOnClickListener(this);
		((SurfaceView) findViewById(R.id.scan_preview)).getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Opened on each resume and released on each pause, so other apps can use the camera while
		// this screen is hidden.
		camera = Camera.open();
		camera.setPreviewCallback(this);
		// Does nothing until surfaceCreated has stored the holder; that callback then starts the
		// preview instead.
		startPreview();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The frame callback is cleared before release so no frame is delivered for a released
		// camera.
		camera.setPreviewCallback(null);
		camera.stopPreview();
		camera.release();
		camera = null;
	}

	private void startPreview() {
		if (camera != null && surface != null) {
			try {
				camera.setPreviewDisplay(surface);
				camera.startPreview();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surface = holder;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clearing the holder makes a later startPreview wait for the next surfaceCreated.
		surface = null;
	}

	/**
	 * 相机预览帧（NV21，前 宽*高 字节为亮度）：识别其中的二维码
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// While a decoded text is with the server, further frames are dropped, so one sighting of
		// a code yields one request.
		if (decoding != null) {
			return;
		}
		Camera.Size size = camera.getParameters().getPreviewSize();
		try {
			Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
					new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false))));
			// Any exception, not only a frame without a code, lands in the catch below and the
			// frame is skipped.
			handleDecode(result.getText());
		} catch (Exception e) {
			// 画面中没有二维码，等下一帧
		}
	}

	private void handleDecode(final String text) {
		decoding = text;
		Map<String, String> param = new HashMap<String, String>();
		param.put("QRCODE", text);
		AsyncHttpHelper.getInstance().post(this, HBApplication.REQURL + ConfigUtil.getPropertiesURL(this, "parseQrCode_url"),
				new Gson().toJson(param), new HttpCallBack<QRCodeInfoRsp>() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, QRCodeInfoRsp response) {
				// Cleared first, so a rejected code or an unknown answer lets scanning resume with
				// the next frame.
				decoding = null;
				Intent intent;
				if (!"AAAAAAA".equals(response.getRETCODE())) {
					ToastUtil.showToast(ScanQRcodeActivity.this, getString(R.string.string_scan_invalid), Toast.LENGTH_SHORT);
					return;
				} else if ("1".equals(response.getQRTYPE())) {
					MercQRData merchant = response.getMERCHANT();
					// The raw scanned text is attached so the next screen gets the exact code that
					// was read.
					merchant.setRawData(text);
					intent = new Intent(ScanQRcodeActivity.this, ScanPayMercActivity.class);
					intent.putExtra("merchant", merchant);
				} else if ("2".equals(response.getQRTYPE())) {
					PersonQRData person = response.getPERSON();
					person.setRawData(text);
					intent = new Intent(ScanQRcodeActivity.this, ScanPayPersonActivity.class);
					intent.putExtra("person", person);
					intent.putExtra("type", response.getQRTYPE());
				} else {
					intent = new Intent(ScanQRcodeActivity.this, WaterControlActivity.class);
					intent.putExtra("STATIONNO", response.getSTATIONNO());
				}
				startActivity(intent);
				// Finished once the next screen starts, so back from it skips the scanner.
				finish();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, QRCodeInfoRsp errorResponse) {
				super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
				decoding = null;
				ToastUtil.showToast(ScanQRcodeActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_white_btn_back:
			finish();
			break;
		default:
			break;
		}
	}
}
