/*
 * Builds MainActivity with a TestSupport server, a running push service, and account and
 * organisation ids set both in default preferences and on HBApplication. The tests check the three
 * tabs, the error texts fetched from the server and stored through SharedPreferencesUtil in the
 * phone's language, the update prompt, and the badge on the third tab. Stored error texts arrive
 * asynchronously, so they are polled with TestSupport.waitFor rather than read at once.
 */
package com.seltarix.icm.csdlxy.activity;

import android.app.Application;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.seltarix.icm.csdlxy.HBApplication;
import com.seltarix.icm.csdlxy.PhonePush;
import com.seltarix.icm.csdlxy.TestSupport;
import com.seltarix.icm.csdlxy.control.BadgeView;
import com.seltarix.icm.csdlxy.util.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        PhonePush.startService();
        // The ids go both into default preferences and onto HBApplication, so whichever store the
        // activity reads holds the same account.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_ACCID", "10001").putString("DEFAULT_ORGID", "1001").apply();
        HBApplication.setAccId("10001");
        HBApplication.setOrgId("1001");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void opensThreeTabsStoresErrorTextsAndAsksForTheVersion() throws Exception {
        // The server's appVersion answer is changed to versionName 9.0, and the test expects this
        // to start DialogShowUpdateActivity.
        server.data.getAsJsonObject("appVersion").addProperty("versionName", "9.0");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabHost tabs = (TabHost) a.findViewById(android.R.id.tabhost);
        assertEquals(3, tabs.getTabWidget().getTabCount());
        TestSupport.waitFor(() -> "账户不存在".equals(SharedPreferencesUtil.getErrorCode("CAM0201")));
        // Alongside the texts the refresh date and language are stored under the keys REFRESHDATE
        // and LANGUAGE.
        assertEquals("20261201", SharedPreferencesUtil.getErrorCode("REFRESHDATE"));
        assertEquals("CN", SharedPreferencesUtil.getErrorCode("LANGUAGE"));
        TestSupport.waitForStart(DialogShowUpdateActivity.class);
    }

    @Test
    public void errorTextsFollowThePhonesCountryWhenNoLanguageIsSet() throws Exception {
        // Without a locale qualifier the default country leads to the English set, stored with
        // LANGUAGE "EN".
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitFor(() -> "EN".equals(SharedPreferencesUtil.getErrorCode("LANGUAGE")));
        assertEquals("The account does not exist", SharedPreferencesUtil.getErrorCode("CAM0201"));
    }

    @Test
    public void badgeOnMeTabGoesOnceTheTabIsOpened() throws Exception {
        // The badge flag is set before the activity is built so the third tab is created showing
        // it.
        SharedPreferencesUtil.setisBadgeView(true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabHost tabs = (TabHost) a.findViewById(android.R.id.tabhost);
        // Tab index 2 is the third tab. Its view holds the clickable tab at child 0 and the
        // BadgeView at child 1.
        ViewGroup me = (ViewGroup) tabs.getTabWidget().getChildTabViewAt(2);
        BadgeView badge = (BadgeView) me.getChildAt(1);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // Opening the tab both hides the badge and clears the stored flag, so it would not come
        // back on the next start.
        me.getChildAt(0).performClick();
        assertEquals(2, tabs.getCurrentTab());
        assertEquals(View.GONE, badge.getVisibility());
        assertFalse(SharedPreferencesUtil.isBadgeView());
    }
}
