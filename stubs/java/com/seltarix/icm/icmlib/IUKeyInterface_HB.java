/* Stand-in for the maker's icmlib Bluetooth card-terminal interface (a device): see README. */
package com.seltarix.icm.icmlib;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.List;

public interface IUKeyInterface_HB {

    /** Links to the Bluetooth device at address; the callback gets 0 and the address when linked. */
    void connect(Context context, int mode, int timeout, String address, OnSafeCallback<String> callback);

    void disConnect();

    interface OnSafeCallback<T> {
        void onResult(int errorCode, T result);
    }

    interface IScanBLECallback {
        void onSuccess(List<BluetoothDevice> resultList);

        void onFailure(int errorCode, String errorMsg);
    }
}
