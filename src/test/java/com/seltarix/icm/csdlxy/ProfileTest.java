package com.seltarix.icm.csdlxy;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.seltarix.icm.csdlxy.activity.InviteResultActivity;
import com.seltarix.icm.csdlxy.activity.UserUpdateNameActivity;
import com.seltarix.icm.csdlxy.activity.WaterControlActivity;
import com.seltarix.icm.csdlxy.activity.WebviewActivity;
import com.seltarix.icm.csdlxy.bean.UserInfo;
import com.seltarix.icm.csdlxy.qrpay.bean.WPOSPaidResult;
import com.seltarix.icm.csdlxy.util.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import backend.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private StandInServer s;
    private JsonObject acc;
    private UserInfo user;

    @Before
    public void setUp() throws Exception {
        s = new StandInServer(new File("stubs/server/seed")).start(0);
        HBApplication.URL = s.url();
        HBApplication.REQURL = s.url() + "/app/";
        acc = s.data.getAsJsonArray("accounts").get(0).getAsJsonObject();
        HBApplication.setMOBILENO(acc.get("MOBILE").getAsString());
        user = new UserInfo();
        user.setACCID(acc.get("ACCID").getAsString());
        user.setACCNAME(acc.get("ACCNAME").getAsString());
        user.setNICKNAME("旧昵称");
        SharedPreferencesUtil.saveCLS1("login", "UserInfo", user);
    }

    @After
    public void tearDown() {
        s.stop();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Callable<Boolean> shown(final Activity a, final int id) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return a.findViewById(id).getVisibility() == View.VISIBLE;
            }
        };
    }

    private static Callable<Boolean> toast(final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }

    private static Callable<Boolean> finishing(final Activity a) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return a.isFinishing();
            }
        };
    }

    private JsonObject mainCard() {
        for (JsonObject c : s.all("cards", "ACCID", user.getACCID())) {
            if ("主账户".equals(c.get("CARDMEDIA").getAsString())) {
                return c;
            }
        }
        return s.all("cards", "ACCID", user.getACCID()).get(0);
    }

    private WaterControlActivity water(String stationNo) {
        Intent intent = new Intent().putExtra("STATIONNO", stationNo);
        return Robolectric.buildActivity(WaterControlActivity.class, intent).setup().get();
    }

    @Test
    public void waterStationShowsPriceStartsStopsAndShowsTheSettlement() throws Exception {
        final long before = Long.parseLong(mainCard().get("CARDBALANCE").getAsString());
        final WaterControlActivity a = water("W1001");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(a, R.id.tv_value1).equals("一号楼热水");
            }
        });
        assertEquals("0.50元/分钟", text(a, R.id.tv_value2));

        a.findViewById(R.id.ll_start_use).performClick();
        waitFor(shown(a, R.id.ll_end_use));
        a.onBackPressed();
        assertFalse(a.isFinishing());

        a.findViewById(R.id.ll_end_use).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        waitFor(shown(a, R.id.ll_use_success));
        assertEquals(before - 50, Long.parseLong(mainCard().get("CARDBALANCE").getAsString()));
        JsonObject trade = s.find("trades", "TERMNAME", "W1001");
        assertEquals("50", trade.get("TRAMOUNT").getAsString());

        // the settlement push, opened as the notification opens the screen
        JsonObject push = s.pushes.get(user.getACCID()).get(0);
        assertEquals(6, push.get("TYPE").getAsInt());
        WPOSPaidResult paid = new Gson().fromJson(push.get("MSG").getAsString(), WPOSPaidResult.class);
        Intent open = new Intent(a, WaterControlActivity.class).putExtra("paidResult", paid);
        WaterControlActivity b = Robolectric.buildActivity(WaterControlActivity.class, open).setup().get();
        assertEquals("0.50元", text(b, R.id.tv_value2));
        assertEquals("0.50元", text(b, R.id.tv_value3));
        assertTrue(b.findViewById(R.id.rl_settle_pay).getVisibility() == View.VISIBLE);
    }

    @Test
    public void waterRefusalsShowTheirTexts() throws Exception {
        // a station out of service closes the screen
        WaterControlActivity a = water("W1003");
        waitFor(toast(a.getString(R.string.lable_water_manager5)));
        assertTrue(a.isFinishing());

        // a balance below the price closes it too
        String balance = mainCard().get("CARDBALANCE").getAsString();
        mainCard().addProperty("CARDBALANCE", "10");
        a = water("W1001");
        waitFor(toast(a.getString(R.string.lable_water_manager6)));
        assertTrue(a.isFinishing());
        mainCard().addProperty("CARDBALANCE", balance);

        // a station someone else is using refuses to start, and start can be tapped again
        s.find("stations", "STATIONNO", "W1002").addProperty("USERID", "someone");
        final WaterControlActivity b = water("W1002");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !text(b, R.id.tv_value1).isEmpty();
            }
        });
        b.findViewById(R.id.ll_start_use).performClick();
        waitFor(toast(b.getString(R.string.lable_water_manager7)));
        assertEquals(View.VISIBLE, b.findViewById(R.id.ll_start_use).getVisibility());
        b.onBackPressed();
        assertTrue(b.isFinishing());
    }

    @Test
    public void nicknameIsCheckedSentAndStored() throws Exception {
        final UserUpdateNameActivity a = Robolectric.buildActivity(UserUpdateNameActivity.class).setup().get();
        EditText field = (EditText) a.findViewById(R.id.userName);
        assertEquals("旧昵称", field.getText().toString());

        field.setText("   ");
        a.findViewById(R.id.savedUser).performClick();
        assertEquals(a.getString(R.string.error_empty_usrName), ShadowToast.getTextOfLatestToast());
        field.setText("bad name!");
        a.findViewById(R.id.savedUser).performClick();
        assertEquals(a.getString(R.string.string_nickname_error), ShadowToast.getTextOfLatestToast());
        assertFalse(acc.has("NICKNAME") && acc.get("NICKNAME").getAsString().equals("bad name!"));

        field.setText(" 新昵称_2 ");
        a.findViewById(R.id.savedUser).performClick();
        waitFor(finishing(a));
        assertEquals("新昵称_2", acc.get("NICKNAME").getAsString());
        assertEquals("新昵称_2", ((UserInfo) SharedPreferencesUtil.getCLS1("login", "UserInfo")).getNICKNAME());
    }

    @Test
    public void chargePageLoadsWithProgressAndBackAsksThePage() {
        WebviewActivity a = Robolectric.buildActivity(WebviewActivity.class).setup().get();
        assertEquals(a.getString(R.string.lable_card_charge), text(a, R.id.header_white_title));
        ShadowWebView web = shadowOf((android.webkit.WebView) a.findViewById(R.id.webview));
        assertTrue(web.getLastLoadedUrl().startsWith("https://"));
        web.getWebViewClient().onPageStarted((android.webkit.WebView) a.findViewById(R.id.webview), web.getLastLoadedUrl(), null);
        assertTrue(WebviewActivity.m_pDialog.isShowing());
        web.getWebViewClient().onPageFinished((android.webkit.WebView) a.findViewById(R.id.webview), web.getLastLoadedUrl());
        assertFalse(WebviewActivity.m_pDialog.isShowing());

        // with history, back asks the page: anything but -1 goes back, -1 closes
        web.pushEntryToHistory("a");
        web.pushEntryToHistory("b");
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("onKeyDown()", web.getLastEvaluatedJavascript());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(a.isFinishing());
        web.pushEntryToHistory("c");
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("-1");
        assertTrue(a.isFinishing());

        // without history, back closes
        WebviewActivity b = Robolectric.buildActivity(WebviewActivity.class).setup().get();
        b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(b.isFinishing());
    }

    @Test
    public void inviteResultShowsTheAnimatedHook() {
        InviteResultActivity a = Robolectric.buildActivity(InviteResultActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.hookIcon).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pay_result_faild).getVisibility());
        assertEquals(a.getString(R.string.string_invite_car), text(a, R.id.pay_result_text));
        a.findViewById(R.id.btn_confirm).performClick();
        assertTrue(a.isFinishing());
    }
}
