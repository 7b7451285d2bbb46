/*
 * Tests where LaunchActivity sends the user at start-up. Each test starts a StandInServer through
 * TestSupport, may seed the default SharedPreferences, launches, answers the permission request,
 * and waits for the screen opened or a toast. A known stored account is refreshed and leads to
 * MainActivity, while an unknown or failing one leads back to LoginActivity. An https server first
 * has certificate files saved.
 */
package com.seltarix.icm.csdlxy.activity;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.seltarix.icm.csdlxy.R;
import com.seltarix.icm.csdlxy.TestSupport;
import com.seltarix.icm.csdlxy.util.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import backend.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    /**
     * Each test assigns it, since whether tls is used differs; tearDown stops whatever was
     * started.
     */
    private StandInServer server;
    /**
     * Tests write DEFAULT_ACCID, DEFAULT_ORGID and USER_INFO here before launching, and read
     * USER_INFO back afterwards.
     */
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the app from the launcher and answers the system's permission request. */
    private LaunchActivity launch(boolean allow) {
        LaunchActivity a = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        // A new int array is all zeros, and PERMISSION_GRANTED is 0, so when allowing, the results
        // already report every permission granted.
        int[] results = new int[r.requestedPermissions.length];
        if (allow) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(r.requestedPermissions);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        // Robolectric records the request without answering it, so the result is handed to the
        // activity directly.
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
        return a;
    }

    @Test
    public void withoutStoredLoginOpensLogin() throws Exception {
        server = TestSupport.startServer();
        launch(true);
        TestSupport.waitForStart(LoginActivity.class);
    }

    @Test
    public void storedLoginRefreshesAccountAndOpensMain() throws Exception {
        server = TestSupport.startServer();
        // A stored account id is what makes the launch refresh the account instead of opening
        // login.
        sp.edit().putString("DEFAULT_ACCID", "10001").putString("DEFAULT_ORGID", "1001").apply();
        launch(true);
        TestSupport.waitForStart(MainActivity.class);
        // The refreshed user record is saved as JSON under USER_INFO, holding the server's name
        // and photo path.
        assertTrue(sp.getString("USER_INFO", "").contains("\"ACCNAME\":\"张三\""));
        assertTrue(sp.getString("USER_INFO", "").contains("\"PHOTOPATH\":\"zhangsan.png\""));
        assertEquals("10001", SharedPreferencesUtil.getAccId());
        assertTrue(SharedPreferencesUtil.isBadgeView());
    }

    @Test
    public void serverDownOpensMainFromCachedUser() throws Exception {
        server = TestSupport.startServer();
        // Stopping the server before launch makes every request fail, so only the cached USER_INFO
        // lets the main screen open, with a connection-failed toast.
        server.stop();
        sp.edit().putString("DEFAULT_ACCID", "10001").putString("USER_INFO", "{\"ACCID\":\"10001\",\"ACCNAME\":\"张三\"}").apply();
        launch(true);
        TestSupport.waitForStart(MainActivity.class);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.server_connection_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownStoredAccountOrAnyFailureGoesBackToLogin() throws Exception {
        server = TestSupport.startServer();
        // Account 99999 is not in the seed, so the launch shows the relogin toast and returns to
        // login.
        sp.edit().putString("DEFAULT_ACCID", "99999").apply();
        launch(true);
        TestSupport.waitForStart(LoginActivity.class);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.lable_relogin), ShadowToast.getTextOfLatestToast());
        // Replaces the queryAccInfo handler with an error reply. The permissions granted by the
        // first launch stay with the application, so this second launch is built without answering
        // a request.
        server.on("queryAccInfo", r -> StandInServer.err("CAM0999"));
        Robolectric.buildActivity(LaunchActivity.class).setup();
        TestSupport.waitForStart(LoginActivity.class);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_fail_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedPermissionsShowTheirToastAndOpenNothing() throws Exception {
        server = TestSupport.startServer();
        launch(false);
        // Refusal shows this literal text, not a string resource.
        TestSupport.waitForToast("Please go to Settings page to switch on the permissions of the application.");
        // nextStarted skips intents without a component, so the system's permission dialogs do not
        // count as a started screen.
        assertNull(TestSupport.nextStarted());
    }

    @Test
    public void httpsServerFirstDownloadsTheCertificates() throws Exception {
        server = TestSupport.startServer(true);
        launch(true);
        TestSupport.waitForStart(LoginActivity.class);
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        for (String name : new String[]{"ca_hbsys.crt", "myclient.crt", "myclient.key"}) {
            // Each certificate or key file must exist and be non-empty after the https launch.
            assertTrue(name, new File(dir, name).length() > 0);
        }
        // Both values are read through take methods once login has opened, which shows the
        // download recorded them.
        assertTrue(SharedPreferencesUtil.takeIsDownCert());
        assertTrue(SharedPreferencesUtil.takeLIBid().length() > 0);
    }
}
