/*
 * Scans for Bluetooth devices through the terminal interface on a background HandlerThread, opens
 * the first one named deviceName, and sends the caller's Handler one Message per scan: what 2 with
 * the device as obj after a successful open, 1 when opening fails, 0 when the scan returns null or
 * nothing matches. Only the three-argument constructor sets the name and starts a scan.
 */
package com.seltarix.icm.csdlxy.util;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.seltarix.app.UnionPay_Terminal;
import com.seltarix.appInterface.IUKeyInterface_Terminal;

public class BluetoothDeviceChoose {
	private Context context;
	private static final int DEV_MSG_SCAN_OVER = 0;
	private static final int DEV_MANAGER_MSG_FAILED = 1;
	private static final int DEV_MANAGER_MSG_SUCESSS = 2;
	private Handler mHandler;
	public IUKeyInterface_Terminal bank_HB;
	BluetoothDevice[] device;
	private String deviceName = "";
	private Handler scanHandle = null;
	private HandlerThread scanThread = null;
	
	/**
	 * Placeholder only; each send first obtains a fresh Message from mHandler.
	 */
	Message msg = new Message();

	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			device = null;
			device = bank_HB.scan(15);
            if (device!=null) {
            	// The first device whose name equals deviceName is opened; with none, the scan is over.
            	for (int i = 0; i < device.length; i++) {
            		if (deviceName.equals(device[i].getName())) {
            			boolean opened= bank_HB
            					.openWithAddress(device[i].getAddress(), 15);
            			if (opened) {
        					msg = mHandler.obtainMessage();
							msg.what = DEV_MANAGER_MSG_SUCESSS;
							msg.obj = device[i];
							mHandler.sendMessage(msg);
        				} else {
        					msg = mHandler.obtainMessage();
							msg.what = DEV_MANAGER_MSG_FAILED;
							mHandler.sendMessage(msg);
        				}
        				// Returning here stops at the first matching name, so later devices with
        				// the same name are never tried and the scan-over message is skipped.
        				return;
					}
				}
             }
             msg = mHandler.obtainMessage();
             msg.what = DEV_MSG_SCAN_OVER;
             mHandler.sendMessage(msg);
		}
	};
	
	public BluetoothDeviceChoose(Context context, Handler mhandle) {
		super();
		this.context = context;
		this.mHandler = mhandle;
	}

	public BluetoothDeviceChoose(Context context, Handler mhandle,String deviceName) {
		super();
		this.context = context;
		this.deviceName = deviceName;
		this.mHandler = mhandle;
		getBluetoothDevice();
	}

	public void getBluetoothDevice() {
		bank_HB = new UnionPay_Terminal(context, 2);//TODO 获取蓝牙设备
		
		// Each call creates a new terminal object and its own HandlerThread, which ends after the scan.
		scanThread = new HandlerThread("scan");
		scanThread.start();
		scanHandle = new Handler(scanThread.getLooper());
		scanHandle.post(runnable);
		// quitSafely still lets the runnable posted just before it run before the looper stops, so
		// the thread ends once the scan finishes.
		scanThread.quitSafely();
	}

}
