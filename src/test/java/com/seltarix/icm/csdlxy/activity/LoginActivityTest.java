/*
 * Drives LoginActivity through Robolectric against a StandInServer that TestSupport starts for
 * each test. Each test types into the name and password fields, clicks the login button, then
 * checks stored session data, toasts, started activities and the button state. setUp starts the
 * server and grants READ_PHONE_STATE before building the activity, and tearDown stops the server.
 * loginShows waits for both the expected toast and the re-enabled button, so the next attempt in
 * the same test begins only after the previous one has ended.
 */
package com.seltarix.icm.csdlxy.activity;

import android.Manifest;
import android.app.Application;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.widget.EditText;

import com.seltarix.icm.csdlxy.HBApplication;
import com.seltarix.icm.csdlxy.R;
import com.seltarix.icm.csdlxy.TestSupport;
import com.seltarix.icm.csdlxy.bean.UserInfo;
import com.seltarix.icm.csdlxy.util.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Robolectric's application, used to read string resources and to reach the shared preferences
     * that the activity writes.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private LoginActivity a;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        // The permission is granted before buildActivity, so it is already in place when the
        // activity is created.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        a = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Fills both fields and clicks, without waiting; callers wait on whatever outcome they expect.
     */
    private void login(String name, String pwd) {
        ((EditText) a.findViewById(R.id.login_name)).setText(name);
        ((EditText) a.findViewById(R.id.login_pwd)).setText(pwd);
        a.findViewById(R.id.login_btn).performClick();
    }

    private void loginShows(String name, String pwd, String toast) throws Exception {
        login(name, pwd);
        TestSupport.waitForToast(toast);
        // The login button turning enabled again is taken as the sign that the attempt has
        // finished.
        TestSupport.waitFor(() -> a.findViewById(R.id.login_btn).isEnabled());
    }

    @Test
    public void loginStoresTheSessionAndOpensMain() throws Exception {
        login("13800000001", "abc123");
        // A successful login leaves for MainActivity. The checks below then read what it stored:
        // the account id in default preferences, the organisation name and token on HBApplication,
        // the UserInfo object and pageType in the "login" file.
        TestSupport.waitForStart(MainActivity.class);
        assertEquals("10001", PreferenceManager.getDefaultSharedPreferences(app).getString("DEFAULT_ACCID", ""));
        assertEquals("示范大学", HBApplication.getOrgName());
        // The token must be one the server actually issued, found as a key in its sessions map.
        assertTrue(server.sessions.containsKey(HBApplication.getToken()));
        assertEquals("张三", ((UserInfo) SharedPreferencesUtil.getObject("login", "UserInfo")).getACCNAME());
        assertEquals("03", app.getSharedPreferences("login", 0).getString("pageType", ""));
        // The password is not kept under LGNPWD after login.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("LGNPWD"));
    }

    @Test
    public void inputIsCheckedBeforeSending() throws Exception {
        // Input checks run in order: empty account, then an account with a space, then empty
        // password, each with its own error text.
        loginShows("", "abc123", app.getString(R.string.error_empty_account));
        loginShows("2020 001", "abc123", app.getString(R.string.error_wrong_account));
        loginShows("2020001", "", app.getString(R.string.error_empty_pwd));
    }

    @Test
    public void wrongPasswordCountsUntilTheAccountIsLocked() throws Exception {
        // The expected text for the first wrong password is four resource pieces with "1" and "4"
        // placed between them, exactly as the toast must read.
        String failed = app.getString(R.string.error_login_server_failure_1) + "1" + app.getString(R.string.error_login_server_failure_1_1)
                + app.getString(R.string.error_login_server_failure_1_2) + "4" + app.getString(R.string.error_login_server_failure_1_3);
        loginShows("2020001", "wrong", failed);
        // Three more wrong attempts. Each waits only for the button, because their toasts are not
        // checked.
        for (int i = 0; i < 3; i++) {
            login("2020001", "wrong");
            TestSupport.waitFor(() -> a.findViewById(R.id.login_btn).isEnabled());
        }
        // The fifth wrong attempt brings the failure_3 text.
        loginShows("2020001", "wrong", app.getString(R.string.error_login_server_failure_3));
        // Clearing recorded toasts ensures the next wait matches a toast from the new attempt, not
        // the one just shown.
        ShadowToast.reset();
        // Once locked, even the correct password gets the same refusal and the activity stays
        // open.
        loginShows("2020001", "abc123", app.getString(R.string.error_login_server_failure_3));
        assertFalse(a.isFinishing());
    }

    @Test
    public void unknownAccountShowsItsCodeText() throws Exception {
        // With no stored text for CAM0201 the generic failure toast shows. After setErrorCode
        // stores one, that stored text is shown instead.
        loginShows("2099999", "abc123", app.getString(R.string.login_fail_toast_1));
        SharedPreferencesUtil.setErrorCode("CAM0201", "查无此账户");
        loginShows("2099999", "abc123", "查无此账户");
    }

    @Test
    public void firstLoginWithDefaultPasswordAsksForANewOne() throws Exception {
        // This account's login opens UserUpdatePwdActivity rather than MainActivity.
        login("13800000002", "lisi888");
        TestSupport.waitForStart(UserUpdatePwdActivity.class);
    }

    @Test
    public void serverDownShowsServerError() throws Exception {
        // Stopping the server before clicking makes the request fail to connect.
        server.stop();
        loginShows("2020001", "abc123", app.getString(R.string.string_server_error));
    }

    @Test
    public void toggleShowsAndHidesThePassword() {
        EditText pwd = (EditText) a.findViewById(R.id.login_pwd);
        // The first click drops the password transformation so the text is readable, and the
        // second click restores it.
        a.findViewById(R.id.isShowPassword).performClick();
        assertFalse(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
        a.findViewById(R.id.isShowPassword).performClick();
        assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void firstBackOnlyWarns() {
        // A single back key press only shows the double-press notice and leaves the activity open.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(app.getString(R.string.note_doubleclick_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }
}
