package com.seltarix.icm.csdlxy;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.seltarix.icm.blelib.comm.StandInCard;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** The phone's card side: NFC and Bluetooth switched on, and the card held to the phone or its reader. */
public class PhoneCard {

    public static void install() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Holds the seeded card cardNo (null takes it away); a screen reading NFC sees its tag. */
    public static void hold(Activity top, String cardNo) {
        StandInCard.hold(cardNo);
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
        if (StandInCard.held != null && nfc != null && shadowOf(nfc).isInReaderMode()) {
            shadowOf(nfc).dispatchTagDiscovered(Tag.createMockTag(StandInCard.held.serialNo.getBytes(),
                    new int[] {TagTechnology.ISO_DEP}, new Bundle[] {new Bundle()}, 0L));
        }
    }
}
