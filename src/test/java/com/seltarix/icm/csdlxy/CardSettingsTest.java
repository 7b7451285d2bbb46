package com.seltarix.icm.csdlxy;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.seltarix.icm.blelib.comm.StandInCard;
import com.seltarix.icm.csdlxy.activity.CardChangeNameActivity;
import com.seltarix.icm.csdlxy.activity.CardChangePwdActivity;
import com.seltarix.icm.csdlxy.activity.CardChgCosumeLimitActivity;
import com.seltarix.icm.csdlxy.activity.CardModifyActivity;
import com.seltarix.icm.csdlxy.activity.CardOpenAgreeQCActivity;
import com.seltarix.icm.csdlxy.activity.OperationResultActivity;
import com.seltarix.icm.csdlxy.bean.CardInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import backend.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Card settings (issue 5, job 6) against the in-process stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CardSettingsTest {

    private StandInServer s;

    @Before
    public void setUp() throws Exception {
        s = new StandInServer(new File("stubs/server/seed")).start(0);
        HBApplication.URL = s.url();
        HBApplication.REQURL = s.url() + "/app/";
        HBApplication.setAccId("10001");
        HBApplication.setOrgId("1001");
        HBApplication.setMOBILENO("13800000001");
        HBApplication.setToken(s.newToken("10001"));
        HBApplication.setOrgOfflineAID("A00000000386980701");
        StandInCard.hold(null);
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

    private CardInfo card(String cardNo) {
        return new Gson().fromJson(s.find("cards", "CARDNO", cardNo), CardInfo.class);
    }

    private String server(String cardNo, String field) {
        return s.find("cards", "CARDNO", cardNo).get(field).getAsString();
    }

    private static <T extends Activity> T start(Class<T> type, CardInfo card) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("cardInfo", card);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the activity that a gave startActivity(ForResult), as the system would. */
    private static Activity next(Activity a) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        try {
            @SuppressWarnings("unchecked")
            Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static void tapItem(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static Callable<Boolean> result(final Activity a, final String message) {
        return new Callable<Boolean>() {
            public Boolean call() {
                Intent i = shadowOf(a).peekNextStartedActivity();
                return a.isFinishing() && i != null && message.equals(i.getStringExtra("message"));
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

    /** Types the consume password into the open password popup and confirms it. */
    private static void password(String pwd) {
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) popup.findViewById(R.id.card_pwd_edit)).setText(pwd);
        popup.findViewById(R.id.card_pwd_confirm).performClick();
    }

    @Test
    public void changePasswordOfflineWritesCardAndServer() throws Exception {
        Activity menu = start(CardModifyActivity.class, card("100003"));
        tapItem((ListView) menu.findViewById(R.id.card_modify_listview), 0);
        Activity pwd = next(menu);
        assertTrue(pwd instanceof CardChangePwdActivity);
        type(pwd, R.id.orgn_pwd, "123456");
        type(pwd, R.id.new_pwd, "654321");
        type(pwd, R.id.check_pwd, "654321");
        tap(pwd, R.id.finish_submit);
        waitFor(result(pwd, pwd.getString(R.string.string_15)));
        assertEquals("NjU0MzIx", server("100003", "CONSUMEPWD"));
        assertEquals("654321", StandInCard.find("100003").password);
    }
}
