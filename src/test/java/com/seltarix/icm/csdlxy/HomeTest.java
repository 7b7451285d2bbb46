/*
 * Robolectric tests drive MainActivity and its update and download dialogs against a local HTTP
 * server that TestSupport starts fresh before each test and stops after it. setUp fills the
 * preferences and HBApplication state a login would leave, so MainActivity opens straight onto its
 * tabs. tab() switches the FragmentTabHost and drains the main looper, so the new fragment exists
 * before its views are looked up. Started screens are read from the application's queue of started
 * intents, either at once or by polling with waitFor, because server replies arrive on other
 * threads. Tests that stop the server start another before returning.
 */
package com.seltarix.icm.csdlxy;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTabHost;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.seltarix.icm.csdlxy.activity.AccountOneOpenActivity;
import com.seltarix.icm.csdlxy.activity.AccountOpenActivity;
import com.seltarix.icm.csdlxy.activity.CardChoiceActivity;
import com.seltarix.icm.csdlxy.activity.CardModifyActivity;
import com.seltarix.icm.csdlxy.activity.CardOpenAgreeQCActivity;
import com.seltarix.icm.csdlxy.activity.DialogShowUVProgressActivity;
import com.seltarix.icm.csdlxy.activity.DialogShowUpdateActivity;
import com.seltarix.icm.csdlxy.activity.InviteResultActivity;
import com.seltarix.icm.csdlxy.activity.LoginActivity;
import com.seltarix.icm.csdlxy.activity.MainActivity;
import com.seltarix.icm.csdlxy.activity.NoticesActivity;
import com.seltarix.icm.csdlxy.activity.QRCollectMoneyActivity;
import com.seltarix.icm.csdlxy.activity.QRPaymentActivity;
import com.seltarix.icm.csdlxy.activity.ScanQRcodeActivity;
import com.seltarix.icm.csdlxy.activity.UserInfoActivity;
import com.seltarix.icm.csdlxy.activity.WebviewActivity;
import com.seltarix.icm.csdlxy.bean.CardInfo;
import com.seltarix.icm.csdlxy.bean.GridItemBean;
import com.seltarix.icm.csdlxy.bean.UserInfo;
import com.seltarix.icm.csdlxy.fragment.MainFragment;
import com.seltarix.icm.csdlxy.service.AppVersionUpdateHandlerService;
import com.seltarix.icm.csdlxy.util.HomeViewDeliver;
import com.seltarix.icm.csdlxy.util.HomeViewDeliverUtil;
import com.seltarix.icm.csdlxy.util.SharedPreferencesUtil;
import com.taobao.sophix.SophixManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import backend.StandInServer;

import static com.seltarix.icm.csdlxy.TestSupport.nextStarted;
import static com.seltarix.icm.csdlxy.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's tabs, the app update, the error texts and the exit. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Robolectric's application; permissions, default preferences and the queue of started intents
     * are all set or read through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Assigned in each setUp, and reassigned by the tests that stop it, so tearDown always stops a
     * running server.
     */
    private StandInServer s;

    @Before
    public void setUp() throws Exception {
        // Started before login because login reads the account's row from the server's data.
        s = TestSupport.startServer();
        // Account 10001 with page type 03 is the default session, which the first test shows gives
        // the six-cell home grid.
        login("10001", "03");
    }

    @After
    public void tearDown() {
        s.stop();
    }

    /** The session that login leaves behind for the account. */
    private void login(String accId, String pageType) {
        // The account's name, nickname, code and class are copied into a UserInfo and stored with
        // the page type under the login preferences, where the grid and the me tab read them.
        JsonObject acc = s.find("accounts", "ACCID", accId);
        HBApplication.setAccId(accId);
        HBApplication.setOrgId(acc.get("ORGID").getAsString());
        UserInfo user = new UserInfo();
        user.setACCNAME(acc.get("ACCNAME").getAsString());
        user.setNICKNAME(acc.get("NICKNAME").getAsString());
        user.setACCCODE(acc.get("ACCCODE").getAsString());
        user.setACCOUNTCLS1(acc.get("ACCOUNTCLS1").getAsString());
        SharedPreferencesUtil.saveObject("login", "UserInfo", user);
        SharedPreferencesUtil.savePageType("login", "pageType", pageType);
        // DEFAULT_ACCID and a non-empty TOKEN complete the session; the logout test checks that
        // both are emptied again.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_ACCID", accId).putString("TOKEN", "t").apply();
    }

    private static void tab(MainActivity a, int index) {
        ((FragmentTabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(index);
        // Runs the posted tab-change work so the tab's fragment has inflated its views before the
        // caller looks them up.
        ShadowLooper.idleMainLooper();
    }

    private MainActivity main() {
        // Both storage permissions are granted up front; the late card-list test repeats these two
        // steps by hand because it needs the ActivityController rather than the activity.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PhonePush.startService();
        // setup() runs create, start, resume and visible, so the returned activity is already on
        // screen.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(android.app.Activity a, int id) {
        // The view with that id must be a TextView, otherwise the cast throws a
        // ClassCastException.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String opened() {
        // With nothing started, nextStarted gives null and this throws a NullPointerException, so
        // a missing launch fails the test here.
        return nextStarted().getComponent().getClassName();
    }

    private static Intent waitForNext() throws Exception {
        // The one-slot array lets the lambda hand back the intent it polled, since a lambda cannot
        // assign a local variable.
        Intent[] next = new Intent[1];
        // Each read removes the head of the queue, so polling stops at the first started intent
        // and returns exactly that one.
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    private void newVersion(String installType) {
        // Edits the server's appVersion data in place, so the next version check sees a newer
        // versionName with the given installType: 0 offers an optional update, 1 a forced one, and
        // 3 a patch query.
        JsonObject v = s.data.getAsJsonObject("appVersion");
        v.addProperty("versionName", "1.0.1");
        v.addProperty("installType", installType);
    }

    @Test
    public void homeTabGridOpensEachScreenWithWhatItReads() throws Exception {
        MainActivity a = main();
        GridView grid = (GridView) a.findViewById(R.id.main_grid);
        // Page type 03 gives six cells: index 3 opens card loss and index 5 opens card binding.
        assertEquals(6, grid.getAdapter().getCount());
        // Both the position and the id are the cell index; no view is passed.
        grid.performItemClick(null, 3, 3);
        Intent loss = nextStarted();
        assertEquals(CardChoiceActivity.class.getName(), loss.getComponent().getClassName());
        assertEquals(a.getString(R.string.lable_card_destroy), loss.getStringExtra("operate"));
        Intent[] bind = new Intent[1];
        // The click is retried on every poll because this cell starts nothing until the card it
        // sends, 800001 here, has been loaded.
        waitFor(() -> {
            grid.performItemClick(null, 5, 5);
            return (bind[0] = nextStarted()) != null;
        });
        assertEquals(CardOpenAgreeQCActivity.class.getName(), bind[0].getComponent().getClassName());
        assertEquals("800001", ((CardInfo) bind[0].getSerializableExtra("cardInfo")).getCARDNO());

        // The pay-code, scan and charge buttons each open their screen at once, without waiting.
        a.findViewById(R.id.main_pay_code).performClick();
        assertEquals(QRPaymentActivity.class.getName(), opened());
        a.findViewById(R.id.main_scan).performClick();
        assertEquals(ScanQRcodeActivity.class.getName(), opened());
        a.findViewById(R.id.main_charge).performClick();
        assertEquals(WebviewActivity.class.getName(), opened());
    }

    @Test
    public void gridFollowsPageTypeMenuTypeAndAccountClass() {
        // getGridData reads the stored page type, menu type and UserInfo on each call, so each
        // save below changes the next result.
        SparseArray<GridItemBean> grid = MainFragment.getGridData();
        assertEquals(HomeViewDeliverUtil.getLanDetial(), grid.get(0).getTitle());
        assertEquals(CardOpenAgreeQCActivity.class, grid.get(5).getClazz());
        // Page type 02 gives seven cells with account opening second; page type 01 gives three,
        // with notices last.
        SharedPreferencesUtil.savePageType("login", "pageType", "02");
        grid = MainFragment.getGridData();
        assertEquals(7, grid.size());
        assertEquals(AccountOpenActivity.class, grid.get(1).getClazz());
        SharedPreferencesUtil.savePageType("login", "pageType", "01");
        grid = MainFragment.getGridData();
        assertEquals(3, grid.size());
        assertEquals(NoticesActivity.class, grid.get(2).getClazz());

        // With menu type 02 and the personal account 10002, account opening moves to the first
        // cell and single-account opening takes the card-binding slot.
        SharedPreferencesUtil.saveMenuType("02");
        login("10002", "01");
        grid = MainFragment.getGridData();
        assertEquals(AccountOpenActivity.class, grid.get(0).getClazz());
        assertEquals(AccountOneOpenActivity.class, grid.get(5).getClazz());
        assertEquals(AccountOneOpenActivity.class, HomeViewDeliver.getGridAllDataWithDetail().get(6).getClazz());
        assertEquals(AccountOneOpenActivity.class, HomeViewDeliver.getGridOpenedAccountData().get(5).getClazz());
        // With no stored UserInfo, all three HomeViewDeliver lists fall back to card binding in
        // that slot, which is index 6 in the list with detail and 5 in the other two.
        SharedPreferencesUtil.saveObject("login", "UserInfo", null);
        assertEquals(CardOpenAgreeQCActivity.class, HomeViewDeliver.getGridAllData().get(5).getClazz());
        assertEquals(CardOpenAgreeQCActivity.class, HomeViewDeliver.getGridAllDataWithDetail().get(6).getClazz());
        assertEquals(CardOpenAgreeQCActivity.class, HomeViewDeliver.getGridOpenedAccountData().get(5).getClazz());
    }

    @Test
    public void cardTabShowsBalanceCardsAndBankAccountAndCachesTheBalance() throws Exception {
        MainActivity a = main();
        tab(a, 1);
        // wallet 3500 + main account 12050 fen
        waitFor(() -> text(a, R.id.cardMoney).endsWith("155.50"));
        // The cache holds the balance in fen, then "&=", then the card number: 3500 + 12050 =
        // 15550 fen, shown as 155.50.
        assertEquals("15550&=800001", SharedPreferencesUtil.getCardSomeInfo());
        assertEquals(a.getString(R.string.string_card_no) + "  800001", text(a, R.id.cardNo));
        LinearLayout rows = (LinearLayout) a.findViewById(R.id.llCardList);
        // Three rows: the first is the 100001 card and the last is the bank account.
        assertEquals(3, rows.getChildCount());
        assertEquals("校园卡（100001）", ((TextView) rows.getChildAt(0).findViewById(R.id.card_name)).getText().toString());
        assertEquals(a.getString(R.string.string_bank_account_txt, "6222020200001234"),
                ((TextView) rows.getChildAt(2).findViewById(R.id.card_name)).getText().toString());

        // The scan button sends the scan-code label as "operate", unlike the home grid's card-loss
        // cell, which sends the destroy label.
        a.findViewById(R.id.card_saoyisao).performClick();
        Intent scan = nextStarted();
        assertEquals(ScanQRcodeActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(a.getString(R.string.string_scan_code), scan.getStringExtra("operate"));
        a.findViewById(R.id.card_skm).performClick();
        assertEquals(QRCollectMoneyActivity.class.getName(), opened());
    }

    @Test
    public void cardTabShowsTheCachedBalanceWhileTheServerIsAway() throws Exception {
        // a personal account: its checktoken fails too, and the card picture stays hidden
        login("10002", "01");
        // Seeds the cache in the same format: 750 fen is shown as 7.50 on card 6200.
        SharedPreferencesUtil.setCardSomeInfo("750&=6200");
        // With the server down, the tab can only fill in from the cache.
        s.stop();
        MainActivity a = main();
        tab(a, 1);
        // Checked at once, with no waiting, because the cached values are shown without any reply.
        assertTrue(text(a, R.id.cardMoney).endsWith("7.50"));
        assertEquals(a.getString(R.string.string_card_no) + "  6200", text(a, R.id.cardNo));
        waitFor(() -> a.findViewById(R.id.rl).getVisibility() == android.view.View.GONE);
        // A fresh server is needed because tearDown stops s.
        s = TestSupport.startServer();
    }

    @Test
    public void meTabShowsTheUserOpensItsScreensAndLogsOut() throws Exception {
        MainActivity a = main();
        tab(a, 2);
        assertEquals("张三", text(a, R.id.me_name));
        assertEquals("小张", text(a, R.id.me_nickname));
        LinearLayout cards = (LinearLayout) a.findViewById(R.id.me_card_list);
        // Polled because the card list comes from the server; for this account there are five
        // rows, and card 100001 is at index 1.
        waitFor(() -> cards.getChildCount() == 5);
        cards.getChildAt(1).performClick();
        Intent modify = nextStarted();
        assertEquals(CardModifyActivity.class.getName(), modify.getComponent().getClassName());
        assertEquals("100001", ((CardInfo) modify.getSerializableExtra("cardInfo")).getCARDNO());
        // Card cancel sends the second card-destroy label, not the one the home grid uses.
        a.findViewById(R.id.me_card_cancel).performClick();
        assertEquals(a.getString(R.string.lable_card_destroy1), nextStarted().getStringExtra("operate"));
        a.findViewById(R.id.me_user_info).performClick();
        assertEquals(UserInfoActivity.class.getName(), opened());
        a.findViewById(R.id.me_invite).performClick();
        assertEquals(InviteResultActivity.class.getName(), opened());

        // Logout starts LoginActivity, finishes the main screen and empties both the stored
        // account id and the token.
        a.findViewById(R.id.me_logout).performClick();
        assertEquals(LoginActivity.class.getName(), opened());
        assertTrue(a.isFinishing());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("DEFAULT_ACCID", ""));
        assertEquals("", HBApplication.getToken());
    }

    @Test
    public void updateIsOfferedByTheServiceDownloadedAndInstalled() throws Exception {
        MainActivity a = main();
        // The sleep and the idle let the start-up version check finish; with the server's version
        // unchanged, nothing is offered.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertNull(nextStarted());
        newVersion("0");
        // The service's periodic check is reached by idling the main looper one CHECK_PERIOD
        // ahead, so it runs once against the newer version.
        Robolectric.buildService(AppVersionUpdateHandlerService.class).create();
        ShadowLooper.idleMainLooper(AppVersionUpdateHandlerService.CHECK_PERIOD, TimeUnit.MILLISECONDS);
        Intent offer = waitForNext();
        assertEquals(DialogShowUpdateActivity.class.getName(), offer.getComponent().getClassName());
        // The getter's default is true, so a missing extra fails this check just as a forced offer
        // would.
        assertFalse(offer.getBooleanExtra("isForce", true));

        DialogShowUpdateActivity dialog = Robolectric.buildActivity(DialogShowUpdateActivity.class, offer).setup().get();
        assertEquals("1. 付款码更快显示\n2. 修复已知问题", text(dialog, R.id.message));
        // Cancel on an optional offer closes only the dialog; the main screen stays.
        dialog.findViewById(R.id.cancel_btn).performClick();
        assertTrue(dialog.isFinishing());
        assertFalse(a.isFinishing());

        // A second dialog is built from the same intent because the first one is already
        // finishing.
        dialog = Robolectric.buildActivity(DialogShowUpdateActivity.class, offer).setup().get();
        dialog.findViewById(R.id.confirm_btn).performClick();
        Intent download = nextStarted();
        assertEquals(s.url() + "/download/hb_icmapp.apk", download.getStringExtra("downloadURL"));
        // The progress screen downloads from downloadURL, saves the full 20480 bytes, and then
        // starts an intent with the APK MIME type.
        Robolectric.buildActivity(DialogShowUVProgressActivity.class, download).setup();
        assertEquals("application/vnd.android.package-archive", waitForNext().getType());
        assertEquals(20480, new File(HBApplication.APP_PATH, HBApplication.APP_ND_NAME).length());
    }

    @Test
    public void forcedUpdateCancelEndsTheAppAndTypeThreeAsksForAPatch() throws Exception {
        newVersion("1");
        MainActivity a = main();
        // MainActivity's own start-up check produces this forced offer, with no service involved.
        Intent offer = waitForNext();
        assertTrue(offer.getBooleanExtra("isForce", false));
        DialogShowUpdateActivity dialog = Robolectric.buildActivity(DialogShowUpdateActivity.class, offer).setup().get();
        dialog.findViewById(R.id.cancel_btn).performClick();
        // Cancelling a forced update finishes MainActivity itself.
        assertTrue(a.isFinishing());

        newVersion("3");
        // The counter is read first so the wait can demand exactly one more patch query after the
        // version message is handled with installType 3.
        int before = SophixManager.getInstance().patchQueries;
        a.myHandler.sendEmptyMessage(MainActivity.MESSAGE_UPDATE_VERSION);
        waitFor(() -> SophixManager.getInstance().patchQueries == before + 1);
    }

    private void downloadFails(String url) throws Exception {
        // Each failing case expects the progress screen to finish by itself, start no installer,
        // and show the download-fail toast.
        Intent download = new Intent(app, DialogShowUVProgressActivity.class).putExtra("downloadURL", url);
        DialogShowUVProgressActivity progress = Robolectric.buildActivity(DialogShowUVProgressActivity.class, download).setup().get();
        waitFor(progress::isFinishing);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(progress.getString(R.string.lable_download_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedDownloadClosesWithoutInstalling() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Port 0 lets the system pick a free port, read back later through getLocalPort.
        ServerSocket cut = new ServerSocket(0);
        new Thread(() -> {
            // sends 1 KB of the 20 KB it announces, then the line drops
            try (Socket c = cut.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
                // Reads the request headers up to the blank line that ends them before answering.
                while (!in.readLine().isEmpty()) {
                }
                // Announces 20480 bytes, the full APK size, but sends only 1024 before the socket
                // closes, so the body arrives short.
                c.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 20480\r\n\r\n".getBytes());
                c.getOutputStream().write(new byte[1024]);
            } catch (IOException e) {
            }
        }).start();
        // Three failures in turn: a file name other than the APK's, a truncated body, and no
        // server at all.
        downloadFails(s.url() + "/download/none.apk");
        downloadFails("http://127.0.0.1:" + cut.getLocalPort() + "/download/hb_icmapp.apk");
        cut.close();
        String url = s.url() + "/download/hb_icmapp.apk";
        s.stop();
        downloadFails(url);
        s = TestSupport.startServer();
    }

    @Test
    public void errorTextsComeInTheLanguageSet() throws Exception {
        // LANGUAGE_TYPE 1 selects English, so the activity's locale becomes en and the stored
        // error codes are tagged EN.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("LANGUAGE_TYPE", 1).apply();
        MainActivity a = main();
        assertEquals("en", a.getResources().getConfiguration().locale.getLanguage());
        // The English error table must be stored before the login attempt, so the toast can use
        // its text.
        waitFor(() -> "EN".equals(SharedPreferencesUtil.getErrorCode("LANGUAGE")));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.login_name)).setText("99999");
        ((TextView) login.findViewById(R.id.login_pwd)).setText("abc123");
        login.findViewById(R.id.login_btn).performClick();
        // Account 99999 is expected to be unknown, so its error arrives as the English text.
        TestSupport.waitForToast("The account does not exist");
    }

    @Test
    public void backTwiceEndsTheApp() throws Exception {
        MainActivity a = main();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // The first press only warns with a toast; the second press, sent right after, kills the
        // process.
        assertEquals(a.getString(R.string.note_doubleclick_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void cardListArrivingAfterTheScreenIsGoneDoesNotCrash() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PhonePush.startService();
        java.util.concurrent.CountDownLatch gone = new java.util.concurrent.CountDownLatch(1);
        // The cardList handler blocks on the latch, holding its reply until the activity has been
        // destroyed.
        s.on("cardList", r -> {
            gone.await();
            java.util.Map<String, Object> m = StandInServer.ok();
            // The reply carries account 10001's cards as RESLIST.
            m.put("RESLIST", s.all("cards", "ACCID", "10001"));
            return m;
        });
        org.robolectric.android.controller.ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        tab(c.get(), 1);
        // The activity is fully torn down before the latch opens, so the reply lands on a
        // destroyed screen.
        c.pause().stop().destroy();
        gone.countDown();
        // the late reply (with a 07 account and a signed bank account) is handled in full
        waitFor(() -> "15550&=800001".equals(SharedPreferencesUtil.getCardSomeInfo()));
        ShadowLooper.idleMainLooper();
    }
}
