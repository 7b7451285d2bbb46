/*
 * Drives DeviceChooseActivity's connect button by typing a device name, then waits for the scan
 * and open to end in either a finished activity or a toast. The terminal switch and the held card
 * are static, so setUp and tearDown both reset them and one test's choice cannot leak into
 * another.
 */
package com.seltarix.icm.csdlxy.util;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.seltarix.app.UnionPay_Terminal;
import com.seltarix.icm.blelib.comm.StandInCard;
import com.seltarix.icm.csdlxy.HBApplication;
import com.seltarix.icm.csdlxy.R;
import com.seltarix.icm.csdlxy.activity.DeviceChooseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** BluetoothDeviceChoose through its caller DeviceChooseActivity and the terminal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothDeviceChooseTest {

    private DeviceChooseActivity a;

    @Before
    public void setUp() {
        StandInCard.hold(null);
        UnionPay_Terminal.on = true;
        a = Robolectric.buildActivity(DeviceChooseActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        StandInCard.hold(null);
        UnionPay_Terminal.on = true;
    }

    private void connect(String name) throws Exception {
        // Clearing old toasts lets the wait below end only on a toast from this attempt.
        ShadowToast.reset();
        ((EditText) a.findViewById(R.id.device_name)).setText(name);
        a.findViewById(R.id.device_connect).performClick();
        // Polls for up to 300 rounds of 10 ms, about three seconds, running posted main-thread
        // work each round until the activity finishes or a toast appears.
        for (int i = 0; i < 300 && !a.isFinishing() && ShadowToast.getTextOfLatestToast() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    @Test
    public void opensTheTerminalWhoseNameMatches() throws Exception {
        connect(UnionPay_Terminal.NAME);
        assertTrue(a.isFinishing());
        // Result code 1 with the terminal's address in the intent, and the same address stored
        // under the DEVICE preference.
        assertEquals(1, shadowOf(a).getResultCode());
        Intent data = shadowOf(a).getResultIntent();
        assertEquals(UnionPay_Terminal.ADDRESS, data.getStringExtra(HBApplication.EXTRA_DEVICE_ADDRESS));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getString("DEVICE", "").contains(UnionPay_Terminal.ADDRESS));
    }

    @Test
    public void reportsFailureAndScanOver() throws Exception {
        // A bracelet in range answers the scan but is no terminal: it cannot be opened.
        StandInCard.hold("100002");
        // The scanned bracelet is named 手环 plus the held card's serial; openWithAddress succeeds
        // only for the terminal's address, so opening the bracelet fails and the activity stays
        // open for the next attempt.
        connect("手环SN100002");
        assertEquals(a.getString(R.string.lable_device_connect_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // Devices in range, none with the name: the scan is over.
        connect("UPT-OTHER");
        // The terminal and the bracelet both answer the scan, but neither name matches, which is
        // reported as not found.
        assertEquals(a.getString(R.string.lable_device_not_found), ShadowToast.getTextOfLatestToast());
        // Nothing in range: the scan is over.
        StandInCard.hold(null);
        UnionPay_Terminal.on = false;
        connect(UnionPay_Terminal.NAME);
        // With the terminal off and no card held, the scan returns null, which is also reported as
        // not found.
        assertEquals(a.getString(R.string.lable_device_not_found), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }
}
