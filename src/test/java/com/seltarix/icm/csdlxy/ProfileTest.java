/*
 * Robolectric tests of water control, the profile, photo and nickname screens, the charge web page
 * and the invite result, run against StandInServer. setUp starts the server, reads account 10001
 * from it, and sets the app's statics, its stored login user and its default preferences from that
 * record; it also installs PhoneMedia. Tests build screens directly or follow the intents the app
 * starts with next(), and use waitFor and waitForToast for replies that come from the server on
 * other threads. The tests edit and read the JsonObjects returned by find and all, and expect the
 * server and the app to see the same data.
 */
package com.seltarix.icm.csdlxy;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.seltarix.icm.csdlxy.activity.GridImageActivity;
import com.seltarix.icm.csdlxy.activity.InviteResultActivity;
import com.seltarix.icm.csdlxy.activity.MainActivity;
import com.seltarix.icm.csdlxy.activity.ScanQRcodeActivity;
import com.seltarix.icm.csdlxy.activity.UserInfoActivity;
import com.seltarix.icm.csdlxy.activity.UserPhotoActivity;
import com.seltarix.icm.csdlxy.activity.UserUpdateNameActivity;
import com.seltarix.icm.csdlxy.activity.WaterControlActivity;
import com.seltarix.icm.csdlxy.activity.WebviewActivity;
import com.seltarix.icm.csdlxy.bean.UserInfo;
import com.seltarix.icm.csdlxy.util.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;

import backend.StandInServer;

import static com.seltarix.icm.csdlxy.TestSupport.waitFor;
import static com.seltarix.icm.csdlxy.TestSupport.waitForToast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Water control, profile, photo, nickname, the card-charge page and the invite result, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private StandInServer s;
    /**
     * Later assertions read this record after the app has updated it on the server.
     */
    private JsonObject acc;

    @Before
    public void setUp() throws Exception {
        s = TestSupport.startServer();
        acc = s.find("accounts", "ACCID", "10001");
        // The app's statics are set before any screen is built, because screens read them when
        // they start.
        HBApplication.setAccId("10001");
        HBApplication.setOrgId(acc.get("ORGID").getAsString());
        HBApplication.setMOBILENO(acc.get("MOBILE").getAsString());
        UserInfo user = new UserInfo();
        user.setACCID("10001");
        user.setACCNAME(acc.get("ACCNAME").getAsString());
        user.setNICKNAME(acc.get("NICKNAME").getAsString());
        // Stores the login user the way the app keeps it; stored() reads it back after the app has
        // changed it.
        SharedPreferencesUtil.saveObject("login", "UserInfo", user);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_ACCID", "10001").putString("DEFAULT_ORGID", "1001").apply();
        // A fresh picture store for each test, so row ids start again at 1.
        PhoneMedia.install();
    }

    @After
    public void tearDown() {
        s.stop();
    }

    private static String text(Activity a, int id) {
        // The id must belong to a TextView, or the cast fails.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static UserInfo stored() {
        return (UserInfo) SharedPreferencesUtil.getObject("login", "UserInfo");
    }

    /** The next screen of class type that the app started, created. */
    private static <T extends Activity> ActivityController<T> next(final Class<T> type) throws Exception {
        // A one-element array carries the found intent out of the lambda.
        final Intent[] started = new Intent[1];
        waitFor(() -> {
            Intent i = TestSupport.nextStarted();
            // Each started intent of another class is consumed and skipped. The check turns true
            // at the first match.
            if (i != null && i.getComponent().getClassName().equals(type.getName())) {
                started[0] = i;
            }
            return started[0] != null;
        });
        // The screen is built from the started intent itself, so its extras reach it.
        return Robolectric.buildActivity(type, started[0]).setup();
    }

    /** The main screen on its tab index, the system running its push service. */
    private static MainActivity main(int index) {
        // The service is started before MainActivity, so its binding succeeds.
        PhonePush.startService();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(index);
        // Runs the tasks the tab switch posted before the test touches the tab.
        ShadowLooper.idleMainLooper();
        return a;
    }

    private static File picture() throws Exception {
        File f = File.createTempFile("pic", ".jpg");
        // A blank 400x300 image; only the file matters to these tests, not what it shows.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", f);
        f.deleteOnExit();
        return f;
    }

    /** The camera of the scan screen sees the QR code of text. */
    private static void camera(String text) throws Exception {
        // A 200x200 matrix in which set modules are drawn black and the rest white.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        // i runs row by row: i=401 gives x=1, y=2.
        for (int i = 0; i < 200 * 200; i++) {
            image.setRGB(i % 200, i / 200, m.get(i % 200, i / 200) ? 0 : 0xffffff);
        }
        File file = File.createTempFile("qrcode", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        // Requires a camera the app opened and is previewing, so the scan screen has to be set up
        // first.
        PhonePush.camera(file);
    }

    private JsonObject mainCard() {
        for (JsonObject c : s.all("cards", "ACCID", "10001")) {
            // The first card of the account whose CARDMEDIA equals this fixed value; the test
            // fails if none matches.
            if ("主账户".equals(c.get("CARDMEDIA").getAsString())) {
                return c;
            }
        }
        throw new AssertionError("no main account");
    }

    private static WaterControlActivity water(String stationNo) {
        // The station number is passed as the STATIONNO extra.
        return Robolectric.buildActivity(WaterControlActivity.class, new Intent().putExtra("STATIONNO", stationNo)).setup().get();
    }

    @Test
    public void scannedStationShowsPriceStartsStopsAndItsSettlementNotificationOpensTheScreen() throws Exception {
        // The balance before use, so the charge can be checked as a difference.
        long before = mainCard().get("CARDBALANCE").getAsLong();
        Robolectric.buildActivity(ScanQRcodeActivity.class).setup();
        camera("qrc/water/W1001");
        ActivityController<WaterControlActivity> c = next(WaterControlActivity.class);
        final WaterControlActivity a = c.get();
        // Waits for the station details to load, then checks the price text.
        waitFor(() -> text(a, R.id.tv_value1).equals("一号楼热水"));
        assertEquals("0.50元/分钟", text(a, R.id.tv_value2));

        // Once the water is running, back does not close the screen.
        a.findViewById(R.id.ll_start_use).performClick();
        waitFor(() -> a.findViewById(R.id.ll_end_use).getVisibility() == View.VISIBLE);
        a.onBackPressed();
        assertFalse(a.isFinishing());
        // back on the end-use question cancels it: the water still runs
        a.findViewById(R.id.ll_end_use).performClick();
        // Back on the dialog cancels it.
        ShadowDialog.getLatestDialog().onBackPressed();
        ShadowLooper.idleMainLooper();
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.findViewById(R.id.ll_end_use).performClick();
        // Confirming ends the use and starts the settlement.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        waitFor(() -> a.findViewById(R.id.ll_use_success).getVisibility() == View.VISIBLE);
        // The balance drops by 50, matching the 50 recorded for terminal W1001 in the trades.
        assertEquals(before - 50, mainCard().get("CARDBALANCE").getAsLong());
        assertEquals("50", s.find("trades", "TERMNAME", "W1001").get("TRAMOUNT").getAsString());

        // the user leaves; the settlement comes by push and its notification opens the screen with the amounts
        a.onBackPressed();
        // The screen is gone before the push arrives, so only the notification can bring it back.
        c.pause().stop().destroy();
        // A new service instance is started, and the settlement notification is waited for.
        PhonePush.startService();
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
        // The intent saved in the notification's PendingIntent.
        Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        // A screen built from that intent shows the settlement panel with the amounts.
        WaterControlActivity b = Robolectric.buildActivity(WaterControlActivity.class, open).setup().get();
        assertEquals(View.VISIBLE, b.findViewById(R.id.rl_settle_pay).getVisibility());
        assertEquals("0.50元", text(b, R.id.tv_value2));
        assertEquals("0.50元", text(b, R.id.tv_value3));
    }

    @Test
    public void waterRefusalsShowTheirTexts() throws Exception {
        // a station out of service closes the screen
        WaterControlActivity a = water("W1003");
        waitForToast(a.getString(R.string.lable_water_manager5));
        assertTrue(a.isFinishing());

        // so does a balance below the price
        mainCard().addProperty("CARDBALANCE", "10");
        a = water("W1001");
        waitForToast(a.getString(R.string.lable_water_manager6));
        assertTrue(a.isFinishing());
        mainCard().addProperty("CARDBALANCE", "12050");

        // a station someone else is using refuses to start, and start can be tapped again
        s.find("stations", "STATIONNO", "W1002").addProperty("USERID", "10002");
        final WaterControlActivity b = water("W1002");
        // Waits for the station to load before tapping start.
        waitFor(() -> !text(b, R.id.tv_value1).isEmpty());
        b.findViewById(R.id.ll_start_use).performClick();
        waitForToast(b.getString(R.string.lable_water_manager7));
        // The start button stays visible, so the user can try again.
        assertEquals(View.VISIBLE, b.findViewById(R.id.ll_start_use).getVisibility());
        b.onBackPressed();
        assertTrue(b.isFinishing());
    }

    @Test
    public void takenPhotoIsUploadedServedAndShown() throws Exception {
        // Tab 2 holds the profile entry.
        main(2).findViewById(R.id.me_user_info).performClick();
        UserInfoActivity info = next(UserInfoActivity.class).get();
        assertEquals(acc.get("NICKNAME").getAsString(), text(info, R.id.user_nickname));
        assertEquals(acc.get("ACCNAME").getAsString(), text(info, R.id.user_name));
        info.findViewById(R.id.ll_user_photo).performClick();
        UserPhotoActivity a = next(UserPhotoActivity.class).get();
        a.findViewById(R.id.take_photo).performClick();
        // Answers the capture intent that the take_photo tap started.
        PhoneMedia.photo(a, picture());
        waitFor(a::isFinishing);
        String name = stored().getPHOTOPATH();
        // The stored name keeps the IMG_ prefix of the file PhoneMedia created.
        assertTrue(name.startsWith("IMG_"));
        assertTrue(acc.get("PHOTOPATH").getAsString().endsWith("/" + name));
        // The bytes the server serves under /attachment/ equal those it stored for that name.
        assertArrayEquals(s.files.get(name), new URL(s.url() + "/attachment/" + name).openStream().readAllBytes());
    }

    @Test
    public void cameraPhotoArrivesAfterTheScreenIsRecreated() throws Exception {
        ActivityController<UserPhotoActivity> c = Robolectric.buildActivity(UserPhotoActivity.class).setup();
        c.get().findViewById(R.id.take_photo).performClick();
        // the system recreates the screen while the camera is open
        c.recreate();
        PhoneMedia.photo(c.get(), picture());
        waitFor(c.get()::isFinishing);
        assertTrue(s.files.containsKey(stored().getPHOTOPATH()));
    }

    @Test
    public void chosenPhotoIsUploadedAndAFailedUploadShowsItsText() throws Exception {
        // One picture in the store, so the grid shows one item.
        PhoneMedia.add(picture());
        UserPhotoActivity p = Robolectric.buildActivity(UserPhotoActivity.class).setup().get();
        p.findViewById(R.id.choice_photo).performClick();
        // Choosing from the gallery closes the photo screen right away.
        assertTrue(p.isFinishing());
        GridImageActivity a = next(GridImageActivity.class).get();
        GridView grid = (GridView) a.findViewById(R.id.gridview);
        assertEquals(1, grid.getAdapter().getCount());

        // the stand-in refuses a mobile it doesn't know
        HBApplication.setMOBILENO("19900000000");
        // Sets the text for this code, which the toast is expected to show.
        SharedPreferencesUtil.setErrorCode("CAM0201", "账户不存在");
        // Taps position 0 with no view and id 0.
        grid.performItemClick(null, 0, 0);
        waitForToast("账户不存在");
        assertFalse(a.isFinishing());

        HBApplication.setMOBILENO(acc.get("MOBILE").getAsString());
        // With the known mobile restored, the same item uploads and the screen closes.
        grid.performItemClick(null, 0, 0);
        waitFor(a::isFinishing);
        assertTrue(s.files.containsKey(stored().getPHOTOPATH()));
    }

    @Test
    public void nicknameIsCheckedSentAndShown() throws Exception {
        ActivityController<UserInfoActivity> info = Robolectric.buildActivity(UserInfoActivity.class).setup();
        info.get().findViewById(R.id.ll_user_nickname).performClick();
        UserUpdateNameActivity a = next(UserUpdateNameActivity.class).get();
        EditText field = (EditText) a.findViewById(R.id.userName);
        assertEquals(acc.get("NICKNAME").getAsString(), field.getText().toString());

        // Spaces alone count as empty.
        field.setText("   ");
        a.findViewById(R.id.savedUser).performClick();
        assertEquals(a.getString(R.string.error_empty_usrName), ShadowToast.getTextOfLatestToast());
        // A name the nickname rule rejects keeps the screen open.
        field.setText("bad name!");
        a.findViewById(R.id.savedUser).performClick();
        assertEquals(a.getString(R.string.string_nickname_error), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        // The spaces around the name are trimmed before it is sent, as the stored nickname shows.
        field.setText(" 新昵称_2 ");
        a.findViewById(R.id.savedUser).performClick();
        waitFor(a::isFinishing);
        assertEquals("新昵称_2", acc.get("NICKNAME").getAsString());
        // Pausing and resuming the info screen makes it show the updated nickname.
        info.pause().resume();
        assertEquals("新昵称_2", text(info.get(), R.id.user_nickname));

        // a reply without a code leaves the screen open
        s.on("updateUser", r -> new JsonObject());
        UserUpdateNameActivity b = Robolectric.buildActivity(UserUpdateNameActivity.class).setup().get();
        b.findViewById(R.id.savedUser).performClick();
        // Waits until the progress dialog is gone, that is, until the reply has been handled.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(b.isFinishing());
    }

    @Test
    public void chargePageLoadsWithProgressAndBackAsksThePage() throws Exception {
        main(0).findViewById(R.id.main_charge).performClick();
        WebviewActivity a = next(WebviewActivity.class).get();
        Robolectric.buildActivity(WebviewActivity.class).setup().pause().stop().destroy(); // a second one above it, closed
        assertEquals(a.getString(R.string.lable_card_charge), text(a, R.id.header_white_title));
        WebView view = (WebView) a.findViewById(R.id.webview);
        ShadowWebView web = shadowOf(view);
        // The page's client callbacks are driven by hand: a page start shows the progress dialog
        // and a page finish hides it.
        web.getWebViewClient().onPageStarted(view, web.getLastLoadedUrl(), null);
        assertTrue(a.m_pDialog.isShowing());
        // The dialog is built on the activity itself.
        assertSame(a, ((ContextWrapper) a.m_pDialog.getContext()).getBaseContext());
        web.getWebViewClient().onPageFinished(view, web.getLastLoadedUrl());
        assertFalse(a.m_pDialog.isShowing());

        // with history, back asks the page: anything but -1 goes back, -1 closes
        web.pushEntryToHistory("a");
        web.pushEntryToHistory("b");
        // With history, back evaluates onKeyDown() in the page, and the value it returns decides
        // what happens.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("onKeyDown()", web.getLastEvaluatedJavascript());
        // "null" is not -1, so the view goes back once and the screen stays.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(a.isFinishing());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // "-1" closes the screen.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("-1");
        assertTrue(a.isFinishing());

        // without history, back closes
        WebviewActivity b = Robolectric.buildActivity(WebviewActivity.class).setup().get();
        // Without history, no script is run and back closes the screen at once.
        b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(b.isFinishing());
    }

    @Test
    public void inviteFromTheMeTabShowsTheAnimatedHook() throws Exception {
        // Tab 2 holds the invite entry.
        main(2).findViewById(R.id.me_invite).performClick();
        InviteResultActivity a = next(InviteResultActivity.class).get();
        // The success hook is shown and the failure view is hidden.
        assertEquals(View.VISIBLE, a.findViewById(R.id.hookIcon).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pay_result_faild).getVisibility());
        assertEquals(a.getString(R.string.string_invite_car), text(a, R.id.pay_result_text));
        // Confirming closes the result screen.
        a.findViewById(R.id.btn_confirm).performClick();
        assertTrue(a.isFinishing());
    }
}
