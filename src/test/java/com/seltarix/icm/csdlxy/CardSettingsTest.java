/*
 * Robolectric tests that drive the card-settings screens as a user would, by typing into fields,
 * tapping buttons and list items and confirming the consume password in its popup, then check what
 * the screen reports and what the server s and StandInCard record. Each test starts a fresh
 * server, logs in account 10001 of org 1001 with a token from that server, clears the held card,
 * and stops the server afterwards. A successful flow is recognised by the screen finishing while
 * starting an activity whose message extra matches.
 */
package com.seltarix.icm.csdlxy;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.seltarix.icm.blelib.comm.StandInCard;
import com.seltarix.icm.csdlxy.activity.CardChangeNameActivity;
import com.seltarix.icm.csdlxy.activity.CardChangePwdActivity;
import com.seltarix.icm.csdlxy.activity.CardChgCosumeLimitActivity;
import com.seltarix.icm.csdlxy.activity.CardModifyActivity;
import com.seltarix.icm.csdlxy.activity.CardOpenAgreeQCActivity;
import com.seltarix.icm.csdlxy.bean.CardInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import backend.StandInServer;

import static org.junit.Assert.assertEquals;
import static com.seltarix.icm.csdlxy.TestSupport.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Card settings against the in-process stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CardSettingsTest {

    /**
     * Server started per test; records are read back with find(collection, key field, value).
     */
    private StandInServer s;

    @Before
    public void setUp() throws Exception {
        s = TestSupport.startServer();
        HBApplication.setAccId("10001");
        HBApplication.setOrgId("1001");
        HBApplication.setMOBILENO("13800000001");
        HBApplication.setToken(s.newToken("10001"));
        HBApplication.setOrgOfflineAID("A00000000386980701");
        // hold(null) starts each test with no card held; tests that need one call hold with a card
        // number.
        StandInCard.hold(null);
    }

    @After
    public void tearDown() {
        s.stop();
    }

    private CardInfo card(String cardNo) {
        // Builds the screen's CardInfo from the server's card record through Gson, so the extra
        // matches the server state at the start of the test.
        return new Gson().fromJson(s.find("cards", "CARDNO", cardNo), CardInfo.class);
    }

    private String server(String cardNo, String field) {
        // Reads one field of a card record as a string, to check what a flow wrote.
        return s.find("cards", "CARDNO", cardNo).get(field).getAsString();
    }

    private static <T extends Activity> T start(Class<T> type, CardInfo card) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("cardInfo", card);
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // before the test touches them.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the activity that a gave startActivity(ForResult), as the system would. */
    private static Activity next(Activity a) {
        // getNextStartedActivity removes the intent it returns, so tests that need the intent
        // later take it with peekNextStartedActivity first.
        Intent intent = shadowOf(a).getNextStartedActivity();
        try {
            @SuppressWarnings("unchecked")
            Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Types into a field as a finger would: the field takes the focus first. */
    private static void type(Activity a, int id, String text) {
        EditText field = (EditText) a.findViewById(id);
        field.requestFocus();
        // Both the view and the activity's shadow get the focus, so code that asks the activity
        // for its focused view finds this field.
        shadowOf(a).setCurrentFocus(field);
        field.setText(text);
    }

    private static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static void tapItem(ListView list, int position) {
        // The adapter builds a fresh row view for the click, which suits listeners that use
        // position and id; here id equals position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static Callable<Boolean> result(final Activity a, final String message) {
        return new Callable<Boolean>() {
            public Boolean call() {
                Intent i = shadowOf(a).peekNextStartedActivity();
                // Success means the screen is finishing and has started an activity whose
                // "message" extra equals the expected text; peeking leaves that intent in place.
                return a.isFinishing() && i != null && message.equals(i.getStringExtra("message"));
            }
        };
    }

    private static Callable<Boolean> toast(final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Only the latest toast is compared, so an earlier matching toast does not count.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }

    /** Types the consume password into the open password popup and confirms it. */
    private static void password(String pwd) {
        // Acts on the latest popup window the application shadow recorded, so it must run after
        // the screen opened its password popup.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) popup.findViewById(R.id.card_pwd_edit)).setText(pwd);
        popup.findViewById(R.id.card_pwd_confirm).performClick();
    }

    @Test
    public void changePasswordOfflineWritesCardAndServer() throws Exception {
        Activity menu = start(CardModifyActivity.class, card("100003"));
        // Item 0 of this card's menu leads to CardChangePwdActivity, as the next check confirms.
        tapItem((ListView) menu.findViewById(R.id.card_modify_listview), 0);
        Activity pwd = next(menu);
        assertTrue(pwd instanceof CardChangePwdActivity);
        type(pwd, R.id.orgn_pwd, "123456");
        type(pwd, R.id.new_pwd, "654321");
        type(pwd, R.id.check_pwd, "654321");
        tap(pwd, R.id.finish_submit);
        waitFor(result(pwd, pwd.getString(R.string.string_15)));
        // Both the server record and the card held by StandInCard must change for the offline
        // card.
        assertEquals("NjU0MzIx", server("100003", "CONSUMEPWD"));
        assertEquals("654321", StandInCard.find("100003").password);
    }

    @Test
    public void changePasswordOnline() throws Exception {
        Activity pwd = start(CardChangePwdActivity.class, card("800001"));
        type(pwd, R.id.orgn_pwd, "123456");
        type(pwd, R.id.new_pwd, "111111");
        type(pwd, R.id.check_pwd, "111111");
        tap(pwd, R.id.finish_submit);
        waitFor(result(pwd, pwd.getString(R.string.string_15)));
        // Card 800001 takes the online path, so only the server record is checked.
        assertEquals("MTExMTEx", server("800001", "CONSUMEPWD"));
    }

    @Test
    public void passwordChecks() throws Exception {
        Activity pwd = start(CardChangePwdActivity.class, card("100003"));
        // With an empty form, the first check that fails is the original password.
        tap(pwd, R.id.finish_submit);
        assertEquals(pwd.getString(R.string.error_empty_orgPwd), ShadowToast.getTextOfLatestToast());
        type(pwd, R.id.orgn_pwd, "123456");
        // A five-digit new password is refused with error_empty_newPwd1.
        type(pwd, R.id.new_pwd, "65432");
        tap(pwd, R.id.finish_submit);
        assertEquals(pwd.getString(R.string.error_empty_newPwd1), ShadowToast.getTextOfLatestToast());
        type(pwd, R.id.new_pwd, "654321");
        // A confirmation differing in its last digit gives error_empty_not_equal_pwd.
        type(pwd, R.id.check_pwd, "654320");
        tap(pwd, R.id.finish_submit);
        assertEquals(pwd.getString(R.string.error_empty_not_equal_pwd), ShadowToast.getTextOfLatestToast());
        // A wrong original password passes the local checks and is refused only after the server
        // replies, hence waitFor on the toast.
        type(pwd, R.id.orgn_pwd, "000000");
        type(pwd, R.id.check_pwd, "654321");
        tap(pwd, R.id.finish_submit);
        waitFor(toast(pwd.getString(R.string.error_card_old_pwd)));
        // After the refusal the stored value is unchanged and the screen stays open.
        assertEquals("MTIzNDU2", server("100003", "CONSUMEPWD"));
        assertTrue(!pwd.isFinishing());
    }

    @Test
    public void changeLimitsOnlineFromTheAccountMenu() throws Exception {
        Activity menu = start(CardModifyActivity.class, card("800001"));
        // For an online card the menu is titled lable_account_modify and offers a single item, the
        // limits screen.
        assertEquals(menu.getString(R.string.lable_account_modify), ((TextView) menu.findViewById(R.id.header_white_title)).getText().toString());
        ListView list = (ListView) menu.findViewById(R.id.card_modify_listview);
        assertEquals(1, list.getAdapter().getCount());
        tapItem(list, 0);
        Activity limit = next(menu);
        assertTrue(limit instanceof CardChgCosumeLimitActivity);
        // The form opens with the card's once limit in yuan: a stored 20000 fen shows as 200.00.
        assertEquals("200.00", ((EditText) limit.findViewById(R.id.single_limit_edit)).getText().toString());
        type(limit, R.id.single_limit_edit, "300");
        type(limit, R.id.oneday_limit_edit, "800.5");
        type(limit, R.id.single_no_pwd_limit_edit, "50");
        tap(limit, R.id.btn_confirm);
        password("123456");
        waitFor(result(limit, limit.getString(R.string.error_21)));
        // Amounts typed in yuan reach the server in fen: 300 gives 30000, 800.5 gives 80050 and 50
        // gives 5000.
        assertEquals("30000", server("800001", "CONSUMELIMITONCE"));
        assertEquals("80050", server("800001", "CONSUMESUMLIMIT"));
        assertEquals("5000", server("800001", "CONSUMELIMITNOPWD"));
        // The updated CardInfo comes back in the result intent for the calling screen.
        CardInfo back = (CardInfo) shadowOf(limit).getResultIntent().getSerializableExtra("cardInfo");
        assertEquals("30000", back.getCONSUMELIMITONCE());
    }

    @Test
    public void limitChecks() throws Exception {
        Activity limit = start(CardChgCosumeLimitActivity.class, card("800001"));
        // Each row is once limit, daily limit, no-password limit and the resource name of the
        // expected toast: empty once, three decimals, once over 100000, once above daily, empty
        // no-password, and no-password over 100000.
        String[][] cases = {
                {"", "500", "20", "error_single_limit"},
                {"1.234", "500", "20", "only_single_limit_decimal"},
                {"100001", "200000", "20", "only_single_limit"},
                {"300", "200", "20", "single_greater_oneday"},
                {"300", "300", "", "error_online_nopwd_limit"},
                {"300", "300", "100000.01", "only_online_nopwd_limit"}};
        for (String[] c : cases) {
            type(limit, R.id.single_limit_edit, c[0]);
            type(limit, R.id.oneday_limit_edit, c[1]);
            type(limit, R.id.single_no_pwd_limit_edit, c[2]);
            tap(limit, R.id.btn_confirm);
            // Looks the expected message up by resource name, so the table can hold plain names.
            int id = limit.getResources().getIdentifier(c[3], "string", limit.getPackageName());
            assertEquals(limit.getString(id), ShadowToast.getTextOfLatestToast());
        }
        // No password popup opened and the server value is unchanged, so no row reached
        // submission.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        assertEquals("20000", server("800001", "CONSUMELIMITONCE"));
    }

    @Test
    public void changeNicknameReturnsTheCardToTheMenu() throws Exception {
        Activity menu = start(CardModifyActivity.class, card("100001"));
        ListView list = (ListView) menu.findViewById(R.id.card_modify_listview);
        // Item 2 of card 100001's menu opens the nickname screen; its intent is kept so the result
        // can be delivered back later.
        tapItem(list, 2);
        Intent started = shadowOf(menu).peekNextStartedActivity();
        Activity name = next(menu);
        assertTrue(name instanceof CardChangeNameActivity);
        type(name, R.id.card_nickname, "我的校园卡");
        tap(name, R.id.btn_save_card_nickname);
        waitFor(() -> name.isFinishing());
        assertEquals("我的校园卡", server("100001", "CARDNNAME"));
        // Robolectric does not pass results between activities by itself, so the name screen's
        // result is fed to the menu by hand.
        shadowOf(menu).receiveResult(started, shadowOf(name).getResultCode(), shadowOf(name).getResultIntent());
        tapItem(list, 1);
        // The next screen opened from the menu receives the renamed card, so the menu kept the
        // returned CardInfo.
        CardInfo passed = (CardInfo) shadowOf(menu).getNextStartedActivity().getSerializableExtra("cardInfo");
        assertEquals("我的校园卡", passed.getCARDNNAME());
    }

    @Test
    public void agreementRechargeBindsBankAndRule() throws Exception {
        // Makes account 10002 the logged-in user in the app, in the default preferences and in the
        // saved UserInfo object.
        HBApplication.setAccId("10002");
        HBApplication.setToken(s.newToken("10002"));
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_ACCID", "10002").putString("DEFAULT_ORGID", "1001").commit();
        com.seltarix.icm.csdlxy.bean.UserInfo user = new com.seltarix.icm.csdlxy.bean.UserInfo();
        user.setACCID("10002");
        user.setORGID("1001");
        com.seltarix.icm.csdlxy.util.SharedPreferencesUtil.saveObject("login", "UserInfo", user);
        Activity qc = start(CardOpenAgreeQCActivity.class, card("800002"));
        // Waiting until the certificate type is filled in ensures the screen's data has loaded
        // before typing starts.
        waitFor(() -> "身份证".equals(((TextView) qc.findViewById(R.id.edtCertType)).getText().toString()));
        type(qc, R.id.edtName, "李四");
        tap(qc, R.id.edtCertType);
        ListView wheel = (ListView) qc.findViewById(R.id.wh_IdType_time);
        // The type wheel offers three entries; entry 1 is picked and confirmed with the sure
        // button.
        assertEquals(3, wheel.getAdapter().getCount());
        tapItem(wheel, 1);
        tap(qc, R.id.tv_placeIdType_sure);
        assertEquals("护照", ((TextView) qc.findViewById(R.id.edtCertType)).getText().toString());
        tap(qc, R.id.agreement_recharge_switch);
        final ListView rules = (ListView) qc.findViewById(R.id.agreement_recharge_listview);
        // Turning on agreement recharge loads three rules; the row at position 1 is clicked on its
        // own view.
        waitFor(() -> rules.getAdapter() != null && rules.getAdapter().getCount() == 3);
        rules.getAdapter().getView(1, null, rules).performClick();
        type(qc, R.id.edtCertNo, "E12345678");
        type(qc, R.id.bankCardNo, "6222000011112222");
        tap(qc, R.id.btn_confirm);
        password("123456");
        waitFor(result(qc, qc.getString(R.string.lable_bindcard_success)));
        assertEquals("6222000011112222", server("800002", "CARDBANKACCOUNT"));
        // The bank number and LOADTYPE land on the card record, the certificate number on account
        // 10002's record.
        assertEquals("2", server("800002", "LOADTYPE"));
        assertEquals("E12345678", s.find("accounts", "ACCID", "10002").get("BANKIDCARD").getAsString());
        assertEquals(3, shadowOf(qc).getResultCode());
    }

    @Test
    public void offlineLimitsThroughNfcGoToServerThenCard() throws Exception {
        // PhoneCard.install() runs before the screen starts, and the card is later presented with
        // PhoneCard.hold.
        PhoneCard.install();
        Activity menu = start(CardModifyActivity.class, card("100001"));
        tapItem((ListView) menu.findViewById(R.id.card_modify_listview), 1);
        Activity limit = next(menu);
        // For this card the no-password limit row is hidden, so only the once and daily limits are
        // typed.
        assertEquals(View.GONE, limit.findViewById(R.id.singleNoPwd).getVisibility());
        type(limit, R.id.single_limit_edit, "150");
        type(limit, R.id.oneday_limit_edit, "400");
        tap(limit, R.id.btn_confirm);
        password("123456");
        // The card is presented only after the screen has put NFC into reader mode.
        waitFor(() -> shadowOf(NfcAdapter.getDefaultAdapter(limit)).isInReaderMode());
        PhoneCard.hold(limit, "100001");
        waitFor(result(limit, limit.getString(R.string.error_21)));
        // Both the server record and the card now hold 150 and 400 yuan as 15000 and 40000 fen.
        assertEquals("15000", server("100001", "CONSUMELIMITONCE"));
        assertEquals("40000", server("100001", "CONSUMESUMLIMIT"));
        assertEquals("15000", StandInCard.find("100001").limitOnce);
        assertEquals("40000", StandInCard.find("100001").limitToday);
    }

    @Test
    public void offlineLimitsThroughTheBracelet() throws Exception {
        PhoneCard.install();
        // The card is held before the screen starts; the flow waits on a dialog whose
        // btn_card_ready button is tapped.
        StandInCard.hold("100002");
        Activity limit = start(CardChgCosumeLimitActivity.class, card("100002"));
        type(limit, R.id.single_limit_edit, "80");
        type(limit, R.id.oneday_limit_edit, "160");
        tap(limit, R.id.btn_confirm);
        password("123456");
        // Waits for the dialog that carries btn_card_ready rather than any dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btn_card_ready) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_card_ready).performClick();
        waitFor(result(limit, limit.getString(R.string.error_21)));
        assertEquals("8000", server("100002", "CONSUMELIMITONCE"));
        assertEquals("16000", StandInCard.find("100002").limitToday);
    }

    @Test
    public void offlinePasswordOnTheWrongCardChangesNothing() throws Exception {
        PhoneCard.install();
        Activity pwd = start(CardChangePwdActivity.class, card("100001"));
        type(pwd, R.id.orgn_pwd, "123456");
        type(pwd, R.id.new_pwd, "222222");
        type(pwd, R.id.check_pwd, "222222");
        tap(pwd, R.id.finish_submit);
        waitFor(() -> shadowOf(NfcAdapter.getDefaultAdapter(pwd)).isInReaderMode());
        // Card 100021 is presented although the screen is for 100001.
        PhoneCard.hold(pwd, "100021");
        waitFor(() -> pwd.isFinishing());
        // The screen finishes with a read-failure toast, and neither the server password nor card
        // 100021's password changes.
        assertEquals("读卡失败，请使用正确的卡片,", ShadowToast.getTextOfLatestToast());
        assertEquals("MTIzNDU2", server("100001", "CONSUMEPWD"));
        assertEquals(null, StandInCard.find("100021").password);
    }

    @Test
    public void offlinePasswordThroughTheSavedTerminal() throws Exception {
        // A saved DEVICE entry marked ISDEFAULT gives the flow a terminal address, so no chooser
        // screen opens here.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEVICE", "[{\"ADDRESS\":\"" + com.seltarix.app.UnionPay_Terminal.ADDRESS + "\",\"ISDEFAULT\":true}]").commit();
        StandInCard.hold("100001");
        Activity pwd = start(CardChangePwdActivity.class, card("100001"));
        type(pwd, R.id.orgn_pwd, "123456");
        type(pwd, R.id.new_pwd, "333333");
        type(pwd, R.id.check_pwd, "333333");
        tap(pwd, R.id.finish_submit);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btn_card_ready) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_card_ready).performClick();
        waitFor(result(pwd, pwd.getString(R.string.string_15)));
        assertEquals("MzMzMzMz", server("100001", "CONSUMEPWD"));
        assertEquals("333333", StandInCard.find("100001").password);
    }

    @Test
    public void offlineLimitsOfTheCloudCard() throws Exception {
        // No card is held, PhoneCard is not installed and no dialog is tapped for card 100003, yet
        // the new limits reach both the server and StandInCard.
        Activity limit = start(CardChgCosumeLimitActivity.class, card("100003"));
        type(limit, R.id.single_limit_edit, "60");
        type(limit, R.id.oneday_limit_edit, "90");
        tap(limit, R.id.btn_confirm);
        password("123456");
        waitFor(result(limit, limit.getString(R.string.error_21)));
        assertEquals("6000", server("100003", "CONSUMELIMITONCE"));
        assertEquals("9000", StandInCard.find("100003").limitToday);
    }

    @Test
    public void offlineLimitsThroughATerminalChosenFirst() throws Exception {
        // No DEVICE entry is saved here, so tapping ready opens a chooser screen; its intent is
        // kept so the chooser's result can be delivered back by hand.
        StandInCard.hold("100001");
        Activity limit = start(CardChgCosumeLimitActivity.class, card("100001"));
        type(limit, R.id.single_limit_edit, "120");
        type(limit, R.id.oneday_limit_edit, "300");
        tap(limit, R.id.btn_confirm);
        password("123456");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btn_card_ready) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_card_ready).performClick();
        Intent started = shadowOf(limit).peekNextStartedActivity();
        Activity chooser = next(limit);
        // Typing the terminal's name and tapping connect finishes the chooser once connected.
        type(chooser, R.id.device_name, com.seltarix.app.UnionPay_Terminal.NAME);
        tap(chooser, R.id.device_connect);
        waitFor(() -> chooser.isFinishing());
        shadowOf(limit).receiveResult(started, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        waitFor(result(limit, limit.getString(R.string.error_21)));
        // the chosen terminal was connected before the card was read
        assertEquals("连接成功", ShadowToast.getTextOfLatestToast());
        assertEquals("30000", server("100001", "CONSUMESUMLIMIT"));
        assertEquals("12000", StandInCard.find("100001").limitOnce);
    }

    @Test
    public void bankBindingLeftAsShownKeepsTheFullNumber() throws Exception {
        // Same login setup as the agreement recharge test, for account 10001.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_ACCID", "10001").putString("DEFAULT_ORGID", "1001").commit();
        com.seltarix.icm.csdlxy.bean.UserInfo user = new com.seltarix.icm.csdlxy.bean.UserInfo();
        user.setACCID("10001");
        user.setORGID("1001");
        com.seltarix.icm.csdlxy.util.SharedPreferencesUtil.saveObject("login", "UserInfo", user);
        Activity qc = start(CardOpenAgreeQCActivity.class, card("800001"));
        waitFor(() -> "张三".equals(((TextView) qc.findViewById(R.id.edtName)).getText().toString()));
        // The screen shows the bound bank number masked; confirming without editing it must still
        // send and return the full number.
        assertEquals("6222********1234", ((TextView) qc.findViewById(R.id.bankCardNo)).getText().toString());
        type(qc, R.id.edtName, "张三");
        tap(qc, R.id.btn_confirm);
        password("123456");
        waitFor(result(qc, qc.getString(R.string.lable_bindcard_success)));
        CardInfo back = (CardInfo) shadowOf(qc).getResultIntent().getSerializableExtra("cardInfo");
        // The returned CardInfo holds the full number, not the masked text from the field.
        assertEquals("6222020200001234", back.getCARDBANKACCOUNT());
    }
}
