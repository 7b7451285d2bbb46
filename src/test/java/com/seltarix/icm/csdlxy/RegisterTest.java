/*
 * Drives the registration, password-reset and forced password-change screens through Robolectric
 * against a StandInServer started fresh for each test from the seed data under stubs/server/seed.
 * Each test builds an activity, fills its EditText fields by id and clicks a button. It then
 * either waits for the activity that screen starts or for a toast, letting the main looper and
 * network replies run through TestSupport.waitFor. Logging in again at the end shows that the
 * server's account data really changed.
 */
package com.seltarix.icm.csdlxy;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.seltarix.icm.csdlxy.activity.LoginActivity;
import com.seltarix.icm.csdlxy.activity.MainActivity;
import com.seltarix.icm.csdlxy.activity.RegisterStep1Activity;
import com.seltarix.icm.csdlxy.activity.RegisterStep2Activity;
import com.seltarix.icm.csdlxy.activity.ResetPwdStep1Activity;
import com.seltarix.icm.csdlxy.activity.ResetPwdStep3Activity;
import com.seltarix.icm.csdlxy.activity.UserUpdatePwdActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import backend.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Register, reset the login password, the forced change after an activation login. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /**
     * Server for the current test only; setUp replaces it and tearDown stops it, so no test sees
     * another test's writes.
     */
    private StandInServer s;

    @Before
    public void setUp() throws Exception {
        // Granted on the application before any activity is built, so screens that check
        // READ_PHONE_STATE find it already held and raise no permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // startServer also rewrites HBApplication.URL and REQURL, so it must run before any
        // activity sends a request.
        s = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        s.stop();
    }

    /**
     * The view is cast without a check, so an id that is missing or is not an EditText fails the
     * test with an exception.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Lets assertions compare against the same resource text the app puts in its toasts.
     */
    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Waits for the activity that from starts, and checks it is a cls. */
    private static Intent started(final Activity from, Class<?> cls) throws Exception {
        // peekNextStartedActivity leaves the intent queued, so the getNextStartedActivity call
        // below still finds it.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
        // Taking the intent removes it from the queue, so a later started call on the same
        // activity waits for a further start.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Waits for the activity that from starts, and opens it with that intent. */
    private static <T extends Activity> T next(Activity from, Class<T> cls) throws Exception {
        // setup runs the new activity up to resumed and visible, with the intent that from sent,
        // so its extras are in place.
        return Robolectric.buildActivity(cls, started(from, cls)).setup().get();
    }

    /**
     * Returns as soon as the click is made; callers wait for the outcome through started or
     * waitForToast.
     */
    private static LoginActivity login(String name, String pwd) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, R.id.login_name, name);
        type(a, R.id.login_pwd, pwd);
        a.findViewById(R.id.login_btn).performClick();
        return a;
    }

    @Test
    public void registeredCardsAccountLogsIn() throws Exception {
        LoginActivity start = Robolectric.buildActivity(LoginActivity.class).setup().get();
        start.findViewById(R.id.fast_reg).performClick();
        RegisterStep1Activity step1 = next(start, RegisterStep1Activity.class);
        type(step1, R.id.cardNum, "100021");
        type(step1, R.id.et_holderName, "王五");
        type(step1, R.id.payPwd, "123456");
        step1.findViewById(R.id.next).performClick();
        RegisterStep2Activity step2 = next(step1, RegisterStep2Activity.class);
        // Step 1 hands on the account id the server returned for card 100021, and step 2 receives
        // it as DEFAULT_ACCID.
        assertEquals("10003", step2.getIntent().getStringExtra("DEFAULT_ACCID"));
        type(step2, R.id.register_mobile, "13900000003");
        type(step2, R.id.register_pwd, "wang55");
        type(step2, R.id.register_check_pwd, "wang55");
        step2.findViewById(R.id.finish_submit).performClick();
        // A finished registration returns to LoginActivity rather than opening the main screen, so
        // the new password is checked by a separate login.
        started(step2, LoginActivity.class);

        started(login("13900000003", "wang55"), MainActivity.class);
    }

    @Test
    public void registerRefusesARegisteredCardAWrongPasswordAndEmptyFields() throws Exception {
        RegisterStep1Activity a = Robolectric.buildActivity(RegisterStep1Activity.class).setup().get();
        type(a, R.id.cardNum, "100001");
        type(a, R.id.et_holderName, " ");
        // With the pay password still empty, next stays disabled and cannot be clicked.
        assertFalse(a.findViewById(R.id.next).isEnabled());
        type(a, R.id.payPwd, "123456");
        a.findViewById(R.id.next).performClick();
        // Once every field holds text, a name of only a space is still refused. The toast is read
        // at once with no wait, so this check runs in the app before any request.
        assertEquals(str(R.string.hint_input_cardholder_name), ShadowToast.getTextOfLatestToast());

        type(a, R.id.et_holderName, "张三");
        a.findViewById(R.id.next).performClick();
        // Card 100001 is already registered in the seed, and the server's refusal arrives over the
        // network, so the test waits for its toast.
        TestSupport.waitForToast(str(R.string.error_card_registerd));
        type(a, R.id.payPwd, "654321");
        a.findViewById(R.id.next).performClick();
        TestSupport.waitForToast(str(R.string.reg_fail_invalid_card_pwd2));
        // None of the refused attempts opened step 2.
        assertTrue(shadowOf(a).peekNextStartedActivity() == null);
    }

    @Test
    public void resetPasswordLogsInWithTheNewOneOnly() throws Exception {
        LoginActivity start = Robolectric.buildActivity(LoginActivity.class).setup().get();
        start.findViewById(R.id.login_forget).performClick();
        ResetPwdStep1Activity step1 = next(start, ResetPwdStep1Activity.class);
        type(step1, R.id.reset_mobile, "13800000001");
        type(step1, R.id.reset_certno, "110101200001011234");
        step1.findViewById(R.id.next).performClick();
        ResetPwdStep3Activity step3 = next(step1, ResetPwdStep3Activity.class);
        type(step3, R.id.register_pwd, "new789");
        type(step3, R.id.register_check_pwd, "new789");
        step3.findViewById(R.id.finish_submit).performClick();
        started(step3, LoginActivity.class);

        login("13800000001", "abc123");
        // The old password is refused. The expected text is put together from four resource pieces
        // with the literals 1 and 4 between them, matching the refusal the server gives for this
        // account at this point.
        TestSupport.waitForToast(str(R.string.error_login_server_failure_1) + "1" + str(R.string.error_login_server_failure_1_1)
                + str(R.string.error_login_server_failure_1_2) + "4" + str(R.string.error_login_server_failure_1_3));
        started(login("13800000001", "new789"), MainActivity.class);
    }

    @Test
    public void newPasswordMustBeGivenTwiceAlikeAndKeepTheRule() throws Exception {
        // Only the MOBILE extra is supplied, which is enough for this screen to build and
        // validate.
        Intent intent = new Intent().putExtra("MOBILE", "13800000001");
        ResetPwdStep3Activity a = Robolectric.buildActivity(ResetPwdStep3Activity.class, intent).setup().get();
        // Each row holds the password, its confirmation and the toast expected for them: blank,
        // mismatched, all digits, and three characters.
        String[][] cases = {{" ", "abc123", str(R.string.error_empty_pwd)}, {"abc123", "abc124", str(R.string.error_inconsist_pwd)},
                {"123456", "123456", str(R.string.error_regular_pwd)}, {"ab1", "ab1", str(R.string.error_regular_pwd)}};
        for (String[] c : cases) {
            type(a, R.id.register_pwd, c[0]);
            type(a, R.id.register_check_pwd, c[1]);
            a.findViewById(R.id.finish_submit).performClick();
            // Read without waiting, so every one of these checks is made locally before a request
            // would be sent.
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        assertTrue(shadowOf(a).peekNextStartedActivity() == null);
        // The account's stored LGNPWD still has its seed value, so none of the refused submissions
        // reached the server.
        assertEquals("YWJjMTIz", s.find("accounts", "MOBILE", "13800000001").get("LGNPWD").getAsString());
    }

    @Test
    public void activationLoginForcesAChangeThenTheNewPasswordLogsIn() throws Exception {
        // Logging in with this account's activation password leads to UserUpdatePwdActivity
        // instead of the main screen.
        UserUpdatePwdActivity change = next(login("13800000002", "lisi888"), UserUpdatePwdActivity.class);
        type(change, R.id.update_pwd, "lisi999");
        type(change, R.id.update_check_pwd, "lisi998");
        change.findViewById(R.id.finish_submit).performClick();
        // A mismatched confirmation is caught locally, and the toast shows at once.
        assertEquals(str(R.string.error_inconsist_pwd), ShadowToast.getTextOfLatestToast());
        type(change, R.id.update_check_pwd, "lisi999");
        change.findViewById(R.id.finish_submit).performClick();
        TestSupport.waitForToast(str(R.string.message_update_pwd_success));
        // On success the screen finishes rather than starting another, so the next login is built
        // fresh.
        assertTrue(change.isFinishing());

        started(login("13800000002", "lisi999"), MainActivity.class);
    }
}
