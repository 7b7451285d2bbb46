/*
 * Checks NFC through the default adapter: a null adapter means the device has no NFC, and
 * isNFCOpen additionally requires that adapter to be enabled.
 */
package com.seltarix.icm.csdlxy.util;

import android.content.Context;
import android.nfc.NfcAdapter;

/**
 * NFC状态工具类
 */
public class NFCUtils {

    /** 设备是否有NFC */
    public static boolean isNFCSupported(Context context) {
        return NfcAdapter.getDefaultAdapter(context) != null;
    }

    /** NFC是否已开启 */
    public static boolean isNFCOpen(Context context) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        return adapter != null && adapter.isEnabled();
    }
}
