/* Stand-in for the maker's Bluetooth payment terminal (a device): one terminal, switched on unless a test switches it off; see README. */
package com.seltarix.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.seltarix.appInterface.IUKeyInterface_Terminal;
import com.seltarix.icm.blelib.comm.StandInCard;

import java.util.ArrayList;
import java.util.List;

public class UnionPay_Terminal implements IUKeyInterface_Terminal {

    public static final String NAME = "UPT-STANDIN";
    public static final String ADDRESS = "00:11:22:33:44:55";
    /** Whether the terminal is switched on. */
    public static boolean on = true;
    /** The address of the terminal opened last, or null. */
    public static String opened;

    public UnionPay_Terminal(Context context, int type) {
    }

    @Override
    public BluetoothDevice[] scan(int timeout) {
        List<BluetoothDevice> found = new ArrayList<BluetoothDevice>();
        if (on) {
            found.add(device(ADDRESS, NAME));
        }
        StandInCard bracelet = StandInCard.at("手环");
        if (bracelet != null) {
            found.add(device(braceletAddress(bracelet), "手环" + bracelet.serialNo));
        }
        return found.isEmpty() ? null : found.toArray(new BluetoothDevice[0]);
    }

    @Override
    public boolean openWithAddress(String address, int timeout) {
        if (on && ADDRESS.equals(address)) {
            opened = address;
            return true;
        }
        return false;
    }

    /** The Bluetooth address a bracelet announces, made from its card's serial. */
    public static String braceletAddress(StandInCard card) {
        String h = String.format("%010X", card.serialNo.hashCode() & 0xFFFFFFFFL);
        return "C0:" + h.substring(0, 2) + ":" + h.substring(2, 4) + ":" + h.substring(4, 6) + ":" + h.substring(6, 8) + ":" + h.substring(8, 10);
    }

    /**
     * The phone's Bluetooth stack learns a device's name when it answers a scan; under Robolectric
     * that stack is its shadow, which takes the name through setName.
     */
    public static BluetoothDevice device(String address, String name) {
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        try {
            Object shadow = Class.forName("org.robolectric.shadow.api.Shadow").getMethod("extract", Object.class).invoke(null, d);
            shadow.getClass().getMethod("setName", String.class).invoke(shadow, name);
        } catch (Exception e) {
            // a real stack has the name already
        }
        return d;
    }
}
