package com.seltarix.icm.csdlxy;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.widget.TabHost;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.seltarix.icm.csdlxy.activity.DialogShowUVProgressActivity;
import com.seltarix.icm.csdlxy.activity.DialogShowUpdateActivity;
import com.seltarix.icm.csdlxy.activity.LoginActivity;
import com.seltarix.icm.csdlxy.activity.MainActivity;
import com.seltarix.icm.csdlxy.activity.QRCollectMoneyActivity;
import com.seltarix.icm.csdlxy.activity.ScanQRcodeActivity;
import com.seltarix.icm.csdlxy.bean.UserInfo;
import com.seltarix.icm.csdlxy.service.AppVersionUpdateHandlerService;
import com.seltarix.icm.csdlxy.util.SharedPreferencesUtil;
import com.seltarix.icm.push.DeviceService;
import com.taobao.sophix.SophixManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import backend.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 3: the main screen's tabs, the app update, the error texts and the exit, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HomeTest.RealTabHost.class, HomeTest.RealTabSpec.class})
public class HomeTest {

    /** TabHost runs its own code: Robolectric's default shadow keeps the tabs out of the TabWidget. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    private StandInServer s;
    private Application app;

    @Before
    public void setUp() throws Exception {
        s = new StandInServer(new File("stubs/server/seed")).start(0);
        HBApplication.URL = s.url();
        HBApplication.REQURL = s.url() + "/app/";
        app = RuntimeEnvironment.getApplication();
        login("10001", "03");
    }

    @After
    public void tearDown() {
        s.stop();
    }

    /** The session that login leaves behind for the account. */
    private void login(String accId, String pageType) {
        JsonObject acc = s.find("accounts", "ACCID", accId);
        HBApplication.setAccId(accId);
        HBApplication.setOrgId(acc.get("ORGID").getAsString());
        UserInfo user = new UserInfo();
        user.setACCID(accId);
        user.setACCNAME(acc.get("ACCNAME").getAsString());
        user.setNICKNAME(acc.get("NICKNAME").getAsString());
        user.setACCCODE(acc.get("ACCCODE").getAsString());
        user.setACCOUNTCLS1(acc.get("ACCOUNTCLS1").getAsString());
        SharedPreferencesUtil.saveCLS1("login", "UserInfo", user);
        SharedPreferencesUtil.savePageType("login", "pageType", pageType);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_ACCID", accId).putString("TOKEN", "t").apply();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        boolean ok = done.call();
        for (int i = 0; i < 250 && !ok; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            ok = done.call();
        }
        assertTrue(ok);
    }

    /** Waits for the next screen the activity starts. */
    private static Intent started(final Activity a) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(a).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** MainActivity as the launcher's login leaves it, the system binding its push service. */
    private MainActivity main() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DeviceService push = Robolectric.setupService(DeviceService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DeviceService.class), push.onBind(null));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void tab(MainActivity a, int index) {
        ((FragmentTabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(index);
        ShadowLooper.idleMainLooper();
    }

    private void newVersion(String installType) {
        JsonObject v = s.data.getAsJsonObject("appVersion");
        v.addProperty("versionName", "1.0.1");
        v.addProperty("installType", installType);
    }

    @Test
    public void cardTabShowsBalanceCardsAndBankAccountAndCachesTheBalance() throws Exception {
        final MainActivity a = main();
        tab(a, 1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(a, R.id.cardMoney).endsWith("155.50");
            }
        });
        // wallet 3500 + main account 12050 fen
        assertEquals("15550&=800001", SharedPreferencesUtil.getCardSomeInfo());
        assertEquals(a.getString(R.string.string_card_no) + "  800001", text(a, R.id.cardNo));
        LinearLayout rows = (LinearLayout) a.findViewById(R.id.llCardList);
        assertEquals(3, rows.getChildCount());
        assertEquals("校园卡（100001）", ((TextView) rows.getChildAt(0).findViewById(R.id.card_name)).getText().toString());
        assertEquals(a.getString(R.string.string_bank_account_txt, "6222020200001234"),
                ((TextView) rows.getChildAt(2).findViewById(R.id.card_name)).getText().toString());

        a.findViewById(R.id.card_saoyisao).performClick();
        Intent scan = shadowOf(a).getNextStartedActivity();
        assertEquals(ScanQRcodeActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(a.getString(R.string.string_scan_code), scan.getStringExtra("operate"));
        a.findViewById(R.id.card_skm).performClick();
        assertEquals(QRCollectMoneyActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cardTabShowsTheCachedBalanceWhileTheServerIsAway() throws Exception {
        SharedPreferencesUtil.setCardSomeInfo("750&=6200");
        s.stop();
        MainActivity a = main();
        tab(a, 1);
        assertTrue(text(a, R.id.cardMoney).endsWith("7.50"));
        assertEquals(a.getString(R.string.string_card_no) + "  6200", text(a, R.id.cardNo));
        s = new StandInServer(new File("stubs/server/seed")).start(0);
    }

    @Test
    public void updateIsOfferedByTheServiceDownloadedAndInstalled() throws Exception {
        final MainActivity a = main();
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(a).getNextStartedActivity());
        newVersion("0");
        Robolectric.buildService(AppVersionUpdateHandlerService.class).create();
        ShadowLooper.idleMainLooper(AppVersionUpdateHandlerService.CHECK_PERIOD, TimeUnit.MILLISECONDS);
        Intent offer = started(a);
        assertEquals(DialogShowUpdateActivity.class.getName(), offer.getComponent().getClassName());
        assertFalse(offer.getBooleanExtra("isForce", true));

        DialogShowUpdateActivity dialog = Robolectric.buildActivity(DialogShowUpdateActivity.class, offer).setup().get();
        assertEquals("1. 付款码更快显示\n2. 修复已知问题", text(dialog, R.id.message));
        dialog.findViewById(R.id.cancel_btn).performClick();
        assertTrue(dialog.isFinishing());
        assertFalse(a.isFinishing());

        dialog = Robolectric.buildActivity(DialogShowUpdateActivity.class, offer).setup().get();
        dialog.findViewById(R.id.confirm_btn).performClick();
        Intent download = shadowOf(dialog).getNextStartedActivity();
        assertEquals(s.url() + "/download/hb_icmapp.apk", download.getStringExtra("downloadURL"));

        DialogShowUVProgressActivity progress = Robolectric.buildActivity(DialogShowUVProgressActivity.class, download).setup().get();
        Intent install = started(progress);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(20480, new File(HBApplication.APP_PATH, HBApplication.APP_ND_NAME).length());
    }

    @Test
    public void forcedUpdateCancelEndsTheAppAndTypeThreeAsksForAPatch() throws Exception {
        newVersion("1");
        MainActivity a = main();
        Intent offer = started(a);
        assertTrue(offer.getBooleanExtra("isForce", false));
        DialogShowUpdateActivity dialog = Robolectric.buildActivity(DialogShowUpdateActivity.class, offer).setup().get();
        dialog.findViewById(R.id.cancel_btn).performClick();
        assertTrue(a.isFinishing());

        newVersion("3");
        final int before = SophixManager.getInstance().patchQueries;
        a.myHandler.sendEmptyMessage(MainActivity.MESSAGE_UPDATE_VERSION);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return SophixManager.getInstance().patchQueries == before + 1;
            }
        });
    }

    @Test
    public void failedDownloadClosesWithoutInstalling() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent download = new Intent(app, DialogShowUVProgressActivity.class).putExtra("downloadURL", s.url() + "/download/hb_icmapp.apk");
        s.stop();
        final DialogShowUVProgressActivity progress = Robolectric.buildActivity(DialogShowUVProgressActivity.class, download).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                return progress.isFinishing();
            }
        });
        assertNull(shadowOf(progress).getNextStartedActivity());
        assertEquals(progress.getString(R.string.lable_download_fail), ShadowToast.getTextOfLatestToast());
        s = new StandInServer(new File("stubs/server/seed")).start(0);
    }

    @Test
    public void errorTextsComeInTheLanguageSet() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("LANGUAGE_TYPE", 1).apply();
        MainActivity a = main();
        assertEquals("en", a.getResources().getConfiguration().locale.getLanguage());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "EN".equals(SharedPreferencesUtil.getErrorCode("LANGUAGE"));
            }
        });
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.login_name)).setText("99999");
        ((TextView) login.findViewById(R.id.login_pwd)).setText("abc123");
        login.findViewById(R.id.login_btn).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "The account does not exist".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void backTwiceEndsTheApp() throws Exception {
        MainActivity a = main();
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(a.getString(R.string.note_doubleclick_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
