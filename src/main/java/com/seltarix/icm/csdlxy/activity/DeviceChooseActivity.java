/*
 * Picks a payment terminal by name. The connect button hands the name and a Handler to
 * BluetoothDeviceChoose, and the outcome comes back as a message. what 2 carries the found
 * BluetoothDevice: its address is saved as the only default entry in the "DEVICE" preference and
 * returned with result code 1. what 1 shows a connect failure, and any other value shows not
 * found.
 */
package com.seltarix.icm.csdlxy.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.seltarix.icm.csdlxy.HBApplication;
import com.seltarix.icm.csdlxy.R;
import com.seltarix.icm.csdlxy.control.ICMProgressDialog;
import com.seltarix.icm.csdlxy.util.BluetoothDeviceChoose;
import com.seltarix.icm.csdlxy.util.ToastUtil;

/**
 * 选择支付终端：按名称搜索并打开终端，成功后记为默认终端并把地址交回（resultCode 1）
 */
public class DeviceChooseActivity extends BaseActivity {

    private EditText etName;
    private ICMProgressDialog dialog;

    /**
     * Created on the main thread, so handleMessage runs there and can touch views and the dialog.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The progress dialog is hidden for every outcome before the message is handled.
            dialog.hide();
            switch (msg.what) {
                case 2: {
                    String address = ((BluetoothDevice) msg.obj).getAddress();
                    JsonObject device = new JsonObject();
                    device.addProperty("ADDRESS", address);
                    device.addProperty("ISDEFAULT", true);
                    JsonArray devices = new JsonArray();
                    devices.add(device);
                    // The stored array is replaced, not merged, so it always holds just this one
                    // entry, [{"ADDRESS":address,"ISDEFAULT":true}].
                    PreferenceManager.getDefaultSharedPreferences(DeviceChooseActivity.this).edit().putString("DEVICE", devices.toString()).apply();
                    Intent data = new Intent();
                    data.putExtra(HBApplication.EXTRA_DEVICE_ADDRESS, address);
                    // Success uses result code 1 rather than RESULT_OK, so the caller has to check
                    // for 1.
                    setResult(1, data);
                    finish();
                    break;
                }
                case 1:
                    ToastUtil.showToast(DeviceChooseActivity.this, R.string.lable_device_connect_fail, Toast.LENGTH_SHORT);
                    break;
                default:
                    ToastUtil.showToast(DeviceChooseActivity.this, R.string.lable_device_not_found, Toast.LENGTH_SHORT);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_choose);
        ((TextView) findViewById(R.id.header_white_title)).setText(R.string.lable_device_choose);
        findViewById(R.id.header_white_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        dialog = new ICMProgressDialog(this, getString(R.string.lable_device_searching));
        etName = (EditText) findViewById(R.id.device_name);
        findViewById(R.id.device_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = etName.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    ToastUtil.showToast(DeviceChooseActivity.this, R.string.lable_device_name, Toast.LENGTH_SHORT);
                    return;
                }
                dialog.show();
                // The search object is not kept; its results arrive only through the handler.
                new BluetoothDeviceChoose(DeviceChooseActivity.this, handler, name);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed here so the dialog does not outlive the page's window.
        dialog.dismiss();
    }
}
