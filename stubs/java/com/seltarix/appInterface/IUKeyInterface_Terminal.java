/* Stand-in for the maker's Bluetooth payment-terminal interface (a device): see README. */
package com.seltarix.appInterface;

import android.bluetooth.BluetoothDevice;

public interface IUKeyInterface_Terminal {

    /** The Bluetooth devices in range, or null when the scan found none (scan over). */
    BluetoothDevice[] scan(int timeout);

    /** Opens the payment terminal at address; false when no terminal answers there. */
    boolean openWithAddress(String address, int timeout);
}
