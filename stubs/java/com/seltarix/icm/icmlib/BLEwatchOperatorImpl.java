/* Stand-in for the maker's Bluetooth link to the bracelet and the payment terminal (a device): see README. */
package com.seltarix.icm.icmlib;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.seltarix.app.UnionPay_Terminal;
import com.seltarix.icm.blelib.comm.StandInCard;
import com.seltarix.icm.csdlxy.bean.CardInfo;

import java.util.ArrayList;
import java.util.List;

public class BLEwatchOperatorImpl implements IUKeyInterface_HB {

    private static BLEwatchOperatorImpl instance;
    /** The address linked to, or null. */
    public String linked;
    public boolean apdu;

    public static synchronized BLEwatchOperatorImpl getInstance(Context context) {
        if (instance == null) {
            instance = new BLEwatchOperatorImpl();
        }
        return instance;
    }

    public void init(Context context) {
        disConnect();
    }

    /** Reports the bracelet in range (the scan is over at once). */
    public void scanBLE(IScanBLECallback callback, Context context, CardInfo cardInfo) {
        StandInCard bracelet = StandInCard.at("手环");
        if (bracelet == null) {
            callback.onFailure(1, "no bracelet in range");
            return;
        }
        List<BluetoothDevice> found = new ArrayList<BluetoothDevice>();
        found.add(UnionPay_Terminal.device(UnionPay_Terminal.braceletAddress(bracelet), "手环" + bracelet.serialNo));
        callback.onSuccess(found);
    }

    public void stopScanBLE() {
    }

    @Override
    public void connect(Context context, int mode, int timeout, String address, OnSafeCallback<String> callback) {
        StandInCard bracelet = StandInCard.at("手环");
        boolean there = address != null && ((UnionPay_Terminal.on && UnionPay_Terminal.ADDRESS.equals(address))
                || (bracelet != null && UnionPay_Terminal.braceletAddress(bracelet).equals(address)));
        linked = there ? address : null;
        apdu = false;
        callback.onResult(there ? 0 : 1, address);
    }

    public void connectApdu() {
        apdu = linked != null;
    }

    @Override
    public void disConnect() {
        linked = null;
        apdu = false;
    }

    public void release() {
        disConnect();
    }
}
