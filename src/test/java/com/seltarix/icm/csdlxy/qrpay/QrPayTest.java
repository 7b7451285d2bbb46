/*
 * Exercises the QR payment screens and QRPaymentManager against a StandInServer loaded from the
 * seed directory, with HBApplication's URLs pointed at it and the payer logged in before each
 * test. Tests act as the outside world in three ways: they post straight to server endpoints, feed
 * generated QR images to the scanner through PhonePush.camera, and deliver queued pushes by
 * briefly starting the push service. Results are read from the server's JSON data (cards,
 * payCodes, pushes) and from Robolectric's started intents, popups, toasts and notifications.
 * waitFor idles the main looper between polls so that callbacks posted by background requests can
 * run.
 */
package com.seltarix.icm.csdlxy.qrpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.seltarix.icm.csdlxy.HBApplication;
import com.seltarix.icm.csdlxy.PhonePush;
import com.seltarix.icm.csdlxy.R;
import com.seltarix.icm.csdlxy.activity.QRCollectMoneyActivity;
import com.seltarix.icm.csdlxy.activity.QRPaymentActivity;
import com.seltarix.icm.csdlxy.activity.QRTradeResultActivity;
import com.seltarix.icm.csdlxy.activity.ScanPayMercActivity;
import com.seltarix.icm.csdlxy.activity.ScanPayMercResultActivity;
import com.seltarix.icm.csdlxy.activity.ScanPayMercResultWattingActivity;
import com.seltarix.icm.csdlxy.activity.ScanPayPersonActivity;
import com.seltarix.icm.csdlxy.activity.ScanPayPersonResultActivity;
import com.seltarix.icm.csdlxy.activity.ScanQRcodeActivity;
import com.seltarix.icm.csdlxy.activity.WaterControlActivity;
import com.seltarix.icm.csdlxy.bean.UserInfo;
import com.seltarix.icm.csdlxy.qrpay.bean.PersonQRData;
import com.seltarix.icm.csdlxy.qrpay.bean.QRPaidResult;
import com.seltarix.icm.csdlxy.qrpay.bean.UnipayUserPayCode;
import com.seltarix.icm.csdlxy.qrpay.bean.UserPayCode;
import com.seltarix.icm.csdlxy.qrpay.bean.UserPayCodeCreateReq;
import com.seltarix.icm.csdlxy.qrpay.bean.WPOSPaidResult;
import com.seltarix.icm.csdlxy.sm.GwUtil;
import com.seltarix.icm.csdlxy.util.SharedPreferencesUtil;
import com.seltarix.icm.push.DeviceService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import backend.StandInServer;

/** The QR payment jobs against the in-process stand-in, then the push receiver's branches and the pay-code pool. */
@RunWith(RobolectricTestRunner.class)
public class QrPayTest {

    /**
     * Server for the current test. Its data and pushes fields are live JSON that tests both read
     * and change.
     */
    private StandInServer s;
    private Application app;
    /**
     * The first two seeded accounts. The payer is logged in by setUp; the payee receives transfers
     * and collect payments.
     */
    private JsonObject payer;
    private JsonObject payee;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The server is started on port 0, and its actual address is read back through url().
        s = new StandInServer(new File("stubs/server/seed")).start(0);
        HBApplication.URL = s.url();
        HBApplication.REQURL = s.url() + "/app/";
        // The static database holders are cleared so that a pay-code pool left by an earlier test
        // is not reused.
        UserPayCodeDbBase.dbBase = null;
        UnipayUserPayCodeDbBase.dbBaseUni = null;
        payer = s.data.getAsJsonArray("accounts").get(0).getAsJsonObject();
        payee = s.data.getAsJsonArray("accounts").get(1).getAsJsonObject();
        login(payer);
    }

    @After
    public void tearDown() {
        s.stop();
    }

    /**
     * Makes an account current in the app. It saves the account JSON as UserInfo, sets the id and
     * mobile on HBApplication, and uses a token the server issued for that ACCID, so requests are
     * accepted as that account.
     */
    private void login(JsonObject acc) {
        UserInfo user = new Gson().fromJson(acc, UserInfo.class);
        SharedPreferencesUtil.saveObject("login", "UserInfo", user);
        HBApplication.setAccId(acc.get("ACCID").getAsString());
        HBApplication.setMOBILENO(acc.get("MOBILE").getAsString());
        HBApplication.setToken(s.newToken(acc.get("ACCID").getAsString()));
    }

    /**
     * Polls up to 500 times at 20 ms (about 10 s), idling the main looper each round. The closing
     * assert fails the test if the condition never became true.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    /**
     * Returns the card whose ACCID matches the account and whose CARDMEDIA has the one value
     * checked below, or null if there is none. Callers then fail on null.
     */
    private JsonObject payCard(JsonObject acc) {
        for (JsonElement e : s.data.getAsJsonArray("cards")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("ACCID").equals(acc.get("ACCID")) && "主账户".equals(c.get("CARDMEDIA").getAsString())) {
                return c;
            }
        }
        return null;
    }

    private String pwd(JsonObject acc) {
        // CONSUMEPWD is held Base64-encoded on the card. Decoding it as UTF-8 gives the text a
        // user would type into the password popup.
        return new String(java.util.Base64.getDecoder().decode(payCard(acc).get("CONSUMEPWD").getAsString()), StandardCharsets.UTF_8);
    }

    private long balance(JsonObject acc) {
        // Balances and amounts are whole hundredths of the shown money, for example 950 shows as
        // 9.50 and 1250 as 12.50.
        return payCard(acc).get("CARDBALANCE").getAsLong();
    }

    private String post(String name, String body) throws Exception {
        // Sends the body as-is, unsigned, to the endpoint and returns the reply. An error status
        // makes getInputStream throw, which fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL(HBApplication.REQURL + name).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The pushes queued for the logged-in account reach the app through the push service. */
    private void fetchPushes() throws Exception {
        ServiceController<DeviceService> service = PhonePush.startService();
        // 40 rounds of 30 ms give the service about 1.2 s to fetch and hand out pushes before it
        // is destroyed.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(30);
        }
        service.destroy();
    }

    private <T extends Activity> T next(Class<T> type) {
        // Takes the next started intent, which removes it from the queue. It checks the intent's
        // target and builds that activity with the same intent, so its extras reach the new
        // screen.
        Intent i = shadowOf(app).getNextStartedActivity();
        assertNotNull(i);
        assertEquals(type.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(type, i).setup().get();
    }

    private void camera(String text) throws Exception {
        // Encodes the text as a 200×200 QR code. Each index i maps to x = i % 200 and y = i / 200,
        // with set modules black and the rest white. The PNG is then handed to PhonePush.camera
        // for the scanner to read.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 200 * 200; i++) {
            image.setRGB(i % 200, i / 200, m.get(i % 200, i / 200) ? 0 : 0xffffff);
        }
        File file = File.createTempFile("qrcode", ".png");
        ImageIO.write(image, "png", file);
        PhonePush.camera(file);
    }

    private PopupWindow payWith(Activity a, String password) throws Exception {
        // Uses the most recent popup, the password one opened by the pay button, and returns it so
        // callers can check it stays shown after a refusal.
        PopupWindow pop = shadowOf(app).getLatestPopupWindow();
        ((EditText) pop.getContentView().findViewById(R.id.pay_pwd_edit)).setText(password);
        pop.getContentView().findViewById(R.id.pay_pwd_confirm).performClick();
        return pop;
    }

    @Test
    public void payCodeFillsThePoolAndShowsTheCode() throws Exception {
        ActivityController<QRPaymentActivity> c = Robolectric.buildActivity(QRPaymentActivity.class).setup();
        QRPaymentActivity a = c.get();
        // The code image appears only after the pool is filled. One code goes on screen, so a
        // filled pool of 10 reads 9.
        waitFor(() -> ((ImageView) a.findViewById(R.id.qrcode_img)).getDrawable() != null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.code_img_layout).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.receive_pay).getVisibility());
        assertEquals(9, QRPaymentManager.getInstance().getAvailUserPayCode(a));
        a.findViewById(R.id.qrcode_img).performClick();
        // Tapping the code opens a full-screen popup. In portrait its code_text stays hidden.
        PopupWindow full = shadowOf(app).getLatestPopupWindow();
        assertTrue(full.isShowing());
        assertEquals(View.GONE, full.getContentView().findViewById(R.id.code_text).getVisibility());
        a.onBackPressed();
        // the barcode asks for landscape and shows enlarged with its notice once the phone turns
        a.findViewById(R.id.barcode_text).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        // Robolectric does not turn the device on request, so the new qualifier plus
        // configurationChange plays the turn. The same popup object is then checked again.
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange();
        assertTrue(full.isShowing());
        assertEquals(View.VISIBLE, full.getContentView().findViewById(R.id.code_text).getVisibility());
    }

    @Test
    public void refusedRefillShowsRetryDialog() throws Exception {
        // Setting the payer card's CARDSTATE to "1" makes the server refuse the refill.
        payCard(payer).addProperty("CARDSTATE", "1");
        QRPaymentActivity a = Robolectric.buildActivity(QRPaymentActivity.class).setup().get();
        // Button -1 is DialogInterface.BUTTON_POSITIVE. Its text must be the retry label, and the
        // code area stays hidden.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().getButton(-1) != null
                && app.getString(R.string.retry).equals(ShadowAlertDialog.getLatestAlertDialog().getButton(-1).getText().toString()));
        assertEquals(View.GONE, a.findViewById(R.id.code_img_layout).getVisibility());
    }

    @Test
    public void poolDropsExpiredCodesAndRefillsAtFive() throws Exception {
        QRPaymentManager m = QRPaymentManager.getInstance();
        UserPayCodeCreateReq req = new UserPayCodeCreateReq();
        req.setAcodeId(payer.get("ACCCODE").getAsString());
        // One-element arrays let the callbacks record results that the polling lambda can read.
        final boolean[] done = new boolean[1];
        m.applyUserPayCode(app, req, (ok, obj) -> done[0] = ok);
        waitFor(() -> done[0]);
        assertEquals(10, m.getAvailUserPayCode(app));
        String first = m.getUserPayCode(app);
        assertNotNull(s.find("payCodes", "CODE", first));
        // Each getUserPayCode call hands out a new code, so the first two calls give different
        // codes and the pool drops from 10 to 8.
        assertFalse(first.equals(m.getUserPayCode(app)));
        // codes that are already dead when they arrive are not counted and never handed out
        s.data.getAsJsonObject("qrpayRules").addProperty("CODEMINUTES", 0);
        done[0] = false;
        m.applyUserPayCode(app, req, (ok, obj) -> done[0] = ok);
        waitFor(() -> done[0]);
        assertEquals(8, m.getAvailUserPayCode(app));
        for (int i = 0; i < 4; i++) {
            // Each of the four codes handed out carries the same DEADDATE as the first, so all
            // come from the first batch; 8 − 4 leaves 4.
            assertEquals(s.find("payCodes", "CODE", first).get("DEADDATE"), s.find("payCodes", "CODE", m.getUserPayCode(app)).get("DEADDATE"));
        }
        assertEquals(4, m.getAvailUserPayCode(app));
        // the screen takes one (3 left) and asks for more at five or fewer
        s.data.getAsJsonObject("qrpayRules").addProperty("CODEMINUTES", 30);
        QRPaymentActivity a = Robolectric.buildActivity(QRPaymentActivity.class).setup().get();
        // The refill adds a batch of 10 to the 3 left, giving 13.
        waitFor(() -> m.getAvailUserPayCode(app) == 13);
        a.finish();
    }

    @Test
    public void posTakesThePayCodeAndThePushShowsTheResult() throws Exception {
        QRPaymentActivity a = Robolectric.buildActivity(QRPaymentActivity.class).setup().get();
        waitFor(() -> QRPaymentManager.getInstance().getAvailUserPayCode(a) == 9);
        // The payer's first stored code is taken as the one the screen shows.
        String shown = s.all("payCodes", "ACCCODE", payer.get("ACCCODE").getAsString()).get(0).get("CODE").getAsString();
        long before = balance(payer);
        // A 1000 request at M0002 is accepted and lowers the balance by 950. The push later
        // reports 9.50 with the merchant name.
        assertTrue(post("posPay", "{\"PAYCODE\":\"" + shown + "\",\"MERCNO\":\"M0002\",\"AMOUNT\":\"1000\"}").contains(StandInServer.OK));
        assertEquals(before - 950, balance(payer));
        // Posting the same code again is refused with QRC0002, so a code pays once only.
        assertTrue(post("posPay", "{\"PAYCODE\":\"" + shown + "\",\"MERCNO\":\"M0002\",\"AMOUNT\":\"1000\"}").contains("QRC0002"));
        fetchPushes();
        ScanPayMercResultActivity r = next(ScanPayMercResultActivity.class);
        assertEquals(app.getString(R.string.string_10, "校园超市"), ((TextView) r.findViewById(R.id.pay_info_text)).getText().toString());
        assertEquals(app.getString(R.string.string_2, "9.50"), ((TextView) r.findViewById(R.id.pay_sale_money_text)).getText().toString());
        // above the card's no-password limit the order waits: the push opens it for the password
        QRPaymentActivity b = Robolectric.buildActivity(QRPaymentActivity.class).setup().get();
        // Pool reads 8: the first screen used one code and this screen shows another, with no
        // refill between.
        waitFor(() -> QRPaymentManager.getInstance().getAvailUserPayCode(b) == 8);
        String second = s.all("payCodes", "ACCCODE", payer.get("ACCCODE").getAsString()).get(1).get("CODE").getAsString();
        // STATUS 2 leaves the balance as it was until the password is given.
        assertTrue(post("posPay", "{\"PAYCODE\":\"" + second + "\",\"MERCNO\":\"M0001\",\"AMOUNT\":\"3000\"}").contains("\"STATUS\":\"2\""));
        assertEquals(before - 950, balance(payer));
        fetchPushes();
        // The push finishes the waiting pay screen and opens the merchant screen with 3000 shown
        // as 30.00.
        assertTrue(b.isFinishing());
        ScanPayMercActivity m = next(ScanPayMercActivity.class);
        assertEquals("30.00", ((EditText) m.findViewById(R.id.edit_money)).getText().toString());
        m.findViewById(R.id.btn_pay).performClick();
        payWith(m, pwd(payer));
        waitFor(m::isFinishing);
        next(ScanPayMercResultActivity.class);
        // Both charges are now taken: 950 earlier and 3000 here.
        assertEquals(before - 950 - 3000, balance(payer));
    }

    @Test
    public void scanMerchantChecksAmountAndPassword() throws Exception {
        ActivityController<ScanQRcodeActivity> scan = Robolectric.buildActivity(ScanQRcodeActivity.class).setup();
        camera("qrc/merchant/M0001");
        // Reading the code finishes the scanner and opens the merchant payment screen.
        waitFor(() -> scan.get().isFinishing());
        ScanPayMercActivity merc = next(ScanPayMercActivity.class);
        merc.findViewById(R.id.btn_pay).performClick();
        // No amount gives one toast and 0 gives another. 12.5 passes and opens the password popup.
        assertEquals(app.getString(R.string.string_32), ShadowToast.getTextOfLatestToast());
        ((EditText) merc.findViewById(R.id.edit_money)).setText("0");
        merc.findViewById(R.id.btn_pay).performClick();
        assertEquals(app.getString(R.string.string_31), ShadowToast.getTextOfLatestToast());
        ((EditText) merc.findViewById(R.id.edit_money)).setText("12.5");
        merc.findViewById(R.id.btn_pay).performClick();
        long before = balance(payer);
        PopupWindow pop = payWith(merc, "000000");
        // After a refused password the popup stays shown and its confirm button is enabled again
        // for another try, with the balance unchanged.
        waitFor(() -> "QRC0009".equals(lastRetCode()) && pop.getContentView().findViewById(R.id.pay_pwd_confirm).isEnabled());
        assertTrue(pop.isShowing());
        assertEquals(before, balance(payer));
        payWith(merc, pwd(payer));
        waitFor(merc::isFinishing);
        ScanPayMercResultActivity r = next(ScanPayMercResultActivity.class);
        assertEquals(app.getString(R.string.string_8), ((TextView) r.findViewById(R.id.pay_result_text)).getText().toString());
        // The 12.5 payment lowers the balance by 1250.
        assertEquals(before - 1250, balance(payer));
    }

    @Test
    public void scanScreenReleasesTheCameraWhenItPauses() {
        Robolectric.buildActivity(ScanQRcodeActivity.class).setup().pause();
        // Pausing the scan screen releases the camera it opened.
        assertTrue(shadowOf(PhonePush.PhoneCamera.opened).isReleased());
    }

    private String lastRetCode() {
        // Infers the code only from the latest toast: the pay-failure text maps to QRC0009,
        // anything else to null.
        CharSequence t = ShadowToast.getTextOfLatestToast();
        return t != null && t.toString().equals(app.getString(R.string.string_pay_fail)) ? "QRC0009" : null;
    }

    @Test
    public void pendingChannelShowsTheWaitingScreenUntilThePush() throws Exception {
        ActivityController<ScanQRcodeActivity> scan = Robolectric.buildActivity(ScanQRcodeActivity.class).setup();
        camera("qrc/merchant/M0003");
        waitFor(() -> scan.get().isFinishing());
        ScanPayMercActivity merc = next(ScanPayMercActivity.class);
        // For M0003 the amount field starts disabled. Paying then leads to a waiting screen, not a
        // result screen.
        assertFalse(merc.findViewById(R.id.edit_money).isEnabled());
        merc.findViewById(R.id.btn_pay).performClick();
        payWith(merc, pwd(payer));
        waitFor(merc::isFinishing);
        ScanPayMercResultWattingActivity w = next(ScanPayMercResultWattingActivity.class);
        fetchPushes();
        // The push closes the waiting screen and opens the trade result.
        assertTrue(w.isFinishing());
        assertEquals(QRTradeResultActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scanPersonTransfersAndPushesThePayee() throws Exception {
        // The server issues a TRANSNO for the payee's collect request, and createCollectQrCode
        // turns it into the text the scanner reads.
        String transNo = new Gson().fromJson(post("collectCode", "{\"ACCCODE\":\"" + payee.get("ACCCODE").getAsString() + "\"}"), JsonObject.class).get("TRANSNO").getAsString();
        ActivityController<ScanQRcodeActivity> scan = Robolectric.buildActivity(ScanQRcodeActivity.class).setup();
        camera(QRPaymentManager.getInstance().createCollectQrCode(transNo));
        waitFor(() -> scan.get().isFinishing());
        ScanPayPersonActivity p = next(ScanPayPersonActivity.class);
        assertEquals(app.getString(R.string.string_zz, payee.get("ACCNAME").getAsString()), ((TextView) p.findViewById(R.id.person_name_text)).getText().toString());
        ((EditText) p.findViewById(R.id.edit_money)).setText("3");
        ((EditText) p.findViewById(R.id.edit_mark)).setText("午饭");
        // Focus is put on the amount field before the pay click.
        shadowOf(p).setCurrentFocus(p.findViewById(R.id.edit_money));
        p.findViewById(R.id.btn_pay).performClick();
        long before = balance(payee);
        payWith(p, pwd(payer));
        waitFor(p::isFinishing);
        ScanPayPersonResultActivity r = next(ScanPayPersonResultActivity.class);
        assertEquals(app.getString(R.string.string_25), ((TextView) r.findViewById(R.id.pay_result_text)).getText().toString());
        // The amount 3 reaches the payee as 300.
        assertEquals(before + 300, balance(payee));
        String types = s.pushes.get(payee.get("ACCID").getAsString()).toString();
        // The payee's queued pushes must include entries of TYPE 5 and TYPE 4.
        assertTrue(types.contains("\"TYPE\":5") && types.contains("\"TYPE\":4"));
    }

    @Test
    public void personScreenLeftBeforeThePhotoArrives() throws Exception {
        // The person screen is opened straight from a PersonQRData, without scanning.
        PersonQRData person = new Gson().fromJson("{\"accCode\":\"" + payer.get("ACCCODE").getAsString() + "\",\"accName\":\"张三\"}", PersonQRData.class);
        // the stand-in answers one call at a time: held, it answers the photo after the screen is gone
        synchronized (s) {
            Robolectric.buildActivity(ScanPayPersonActivity.class, new Intent().putExtra("person", person)).setup().pause().stop().destroy();
        }
        // After the lock is released the late reply is processed, with the screen already
        // destroyed; the test passes if nothing throws.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    @Test
    public void collectCodeShowsTheAmountReceived() throws Exception {
        login(payee);
        QRCollectMoneyActivity c = Robolectric.buildActivity(QRCollectMoneyActivity.class).setup().get();
        waitFor(() -> ((ImageView) c.findViewById(R.id.collect_qrcode_img)).getDrawable() != null);
        // the payer pays 5.00 to this collect code
        HBApplication.setToken(s.newToken(payer.get("ACCID").getAsString()));
        Map<String, String> pay = new HashMap<String, String>();
        pay.put("CARDTYPE", "4");
        pay.put("payMoney", "500");
        pay.put("receiveAccCode", payee.get("ACCCODE").getAsString());
        // PAYPWD is sent as the card stores it, still encoded. GwUtil.packageEncNew packs the map
        // into the qrPay request body.
        pay.put("PAYPWD", payCard(payer).get("CONSUMEPWD").getAsString());
        assertTrue(post("qrPay", GwUtil.packageEncNew("qrPay", pay)).contains(StandInServer.OK));
        fetchPushes();
        // A payMoney of 500 is shown as 5.00 next to the payer's name.
        assertEquals(app.getString(R.string.string_collect_received, payer.get("ACCNAME").getAsString(), "5.00"),
                ((TextView) c.findViewById(R.id.collect_result_text)).getText().toString());
    }

    @Test
    public void tradeResultShowsIncomeWithThePayerPhoto() throws Exception {
        login(payee);
        QRPaidResult paid = new Gson().fromJson("{\"status\":\"3\",\"amount\":\"1234\",\"name\":\"" + payer.get("ACCNAME").getAsString()
                + "\",\"userId\":\"" + payer.get("ACCCODE").getAsString() + "\",\"payTime\":\"2026-01-02 10:00:00\"}", QRPaidResult.class);
        Intent i = new Intent(app, QRTradeResultActivity.class).putExtra("type", 2).putExtra("payInfo", paid);
        QRTradeResultActivity a = Robolectric.buildActivity(QRTradeResultActivity.class, i).setup().get();
        // Status 3 with type 2 shows the amount as income: 1234 becomes "+ " and 12.34.
        assertEquals("+ " + app.getString(R.string.lable_coin, "12.34"), ((TextView) a.findViewById(R.id.money_text)).getText().toString());
        final Object[] photo = new Object[1];
        // A failure stores an empty string, so the wait ends either way and the assert tells the
        // outcomes apart.
        QRPaymentManager.getInstance().getUserPhoto(app, payer.get("ACCCODE").getAsString(), (ok, obj) -> photo[0] = ok ? obj : "");
        waitFor(() -> photo[0] != null);
        assertEquals(payer.get("PHOTO").getAsString(), photo[0]);
    }

    @Test
    public void unipayPoolRecentTransfersAndAccountLookups() throws Exception {
        QRPaymentManager m = QRPaymentManager.getInstance();
        UserPayCodeCreateReq req = new UserPayCodeCreateReq();
        req.setAcodeId(payer.get("ACCCODE").getAsString());
        final Object[] r = new Object[4];
        // Unipay codes fill their own pool of 10, and each starts with "62".
        m.applyUnipayUserPayCode(app, req, (ok, obj) -> r[0] = ok, true);
        waitFor(() -> r[0] != null);
        assertEquals(10, m.getAvailUnipayUserPayCode(app));
        assertTrue(m.getUnipayUserPayCode(app).startsWith("62"));
        m.queryAcctByMobile(app, payee.get("MOBILE").getAsString(), (ok, obj) -> r[1] = ok ? obj : "");
        // An unknown customer number reports false.
        m.queryAcctByCustNo(app, "no-such", (ok, obj) -> r[2] = ok);
        m.queryRecentTransfer(app, payer.get("ACCCODE").getAsString(), null, (ok, obj) -> r[3] = ok ? obj : "");
        waitFor(() -> r[1] != null && r[2] != null && r[3] != null);
        assertTrue(r[1].toString().contains(payee.get("ACCCODE").getAsString()));
        // r[2] holds the Boolean itself, hence the comparison with false.
        assertEquals(false, r[2]);
        assertTrue(r[3].toString().contains("RESLIST"));
    }

    @Test
    public void singleCodeUpdateChangesTheStoredRow() throws Exception {
        String row = "{\"payCode\":\"28001\",\"codeIndex\":1,\"deadDate\":\"29991231235959\",\"accCode\":\"A1\"}";
        UserPayCode code = new Gson().fromJson(row, UserPayCode.class);
        UserPayCodeDbBase db = UserPayCodeDbBase.getInstance();
        // The stored row's deadDate lies far ahead, so it counts as available. The update moves it
        // from A1 to A2 without adding a row.
        db.save(java.util.Collections.singletonList(code));
        code.setAccCode("A2");
        db.update(code);
        assertEquals(0, db.getAvailCount("A1"));
        assertEquals(1, db.getAvailCount("A2"));
        // The same JSON fills the unipay table, which must behave the same way.
        UnipayUserPayCode uni = new Gson().fromJson(row, UnipayUserPayCode.class);
        UnipayUserPayCodeDbBase uniDb = UnipayUserPayCodeDbBase.getInstance();
        uniDb.save(java.util.Collections.singletonList(uni));
        uni.setAccCode("A2");
        uniDb.update(uni);
        assertEquals(0, uniDb.getAvailCount("A1"));
        assertEquals(1, uniDb.getAvailCount("A2"));
    }

    private void receive(String status, int payType, String oriAmount) {
        // amount is fixed at 800. oriAmount is written quoted, or as JSON null when null is
        // passed.
        QRPaidResult paid = new Gson().fromJson("{\"status\":\"" + status + "\",\"amount\":\"800\",\"oriAmount\":" + (oriAmount == null ? "null" : "\"" + oriAmount + "\"")
                + ",\"payeeName\":\"第一食堂\",\"payeeId\":\"M0001\",\"tradNo\":\"T1\"}", QRPaidResult.class);
        // Calls the receiver directly, then idles the looper so that anything it posted runs.
        new QRPayBroadcastReceiver().onReceive(app, new Intent().putExtra("paidResult", paid).putExtra("payType", payType));
        ShadowLooper.idleMainLooper();
    }

    private String started() {
        // Takes the next started intent, removing it from the queue, and returns null when none
        // was started.
        Intent i = shadowOf(app).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void receiverBranchesByStatusAndPayType() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ActivityController<QRPaymentActivity> pay = Robolectric.buildActivity(QRPaymentActivity.class).setup();
        // Status 2 with payType 3 finishes the open payment screen and opens the merchant screen.
        receive("2", 3, null);
        assertEquals(ScanPayMercActivity.class.getName(), started());
        assertTrue(pay.get().isFinishing());
        pay = Robolectric.buildActivity(QRPaymentActivity.class).setup();
        // Status 99 starts nothing for payType 4, but with payType 3 it opens the merchant screen.
        receive("99", 4, null);
        assertNull(started());
        receive("99", 3, null);
        assertEquals(ScanPayMercActivity.class.getName(), started());
        pay = Robolectric.buildActivity(QRPaymentActivity.class).setup();
        // With a payment screen alive, status 3 opens the merchant result screen. Once that screen
        // is destroyed, the same push opens QRTradeResultActivity instead.
        receive("3", 3, "1000");
        assertEquals(ScanPayMercResultActivity.class.getName(), started());
        pay.pause().stop().destroy();
        receive("3", 3, "1000");
        assertEquals(QRTradeResultActivity.class.getName(), started());
        receive("3", 3, null);
        receive("3", 4, null);
        receive("4", 4, null);
        assertNull(started());
        // These three pushes start no screen. By this point the test has posted two notifications
        // in all.
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
        WPOSPaidResult water = new Gson().fromJson("{\"settleAmount\":\"150\"}", WPOSPaidResult.class);
        new QRPayBroadcastReceiver().onReceive(app, new Intent().putExtra("paidResultWater", water));
        assertEquals(3, shadowOf(nm).getAllNotifications().size());
        // The water result adds a third notification whose content intent opens
        // WaterControlActivity.
        assertEquals(WaterControlActivity.class.getName(), shadowOf(shadowOf(nm).getAllNotifications().get(2).contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
