package com.seltarix.icm.csdlxy.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.seltarix.icm.csdlxy.R;

/**
 * 扫一扫：识别相机画面中的二维码（商户收款码、个人收款码、水控设备码）
 */
public class ScanQRcodeActivity extends Activity implements View.OnClickListener {

	private static ScanQRcodeActivity instance;

	private TextView tvHint;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_qrcode);
		TextView tvTitle = (TextView) findViewById(R.id.header_white_title);
		tvTitle.setText(getIntent().getStringExtra("operate"));
		findViewById(R.id.header_white_btn_back).setOnClickListener(this);
		tvHint = (TextView) findViewById(R.id.scan_hint_text);
	}

	@Override
	protected void onResume() {
		super.onResume();
		instance = this;
	}

	@Override
	protected void onPause() {
		super.onPause();
		instance = null;
	}

	/**
	 * 相机预览帧（NV21，前 width*height 字节为亮度）：扫码页面在前台时识别其中的二维码
	 *
	 * @return 是否识别出二维码
	 */
	public static boolean onPreviewFrame(byte[] data, int width, int height) {
		if (instance == null) {
			return false;
		}
		try {
			Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
					new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false))));
			instance.handleDecode(result.getText());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private void handleDecode(String text) {
		tvHint.setText(text);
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
