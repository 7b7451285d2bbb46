/*
 * Tests CardChoiceActivity for each card operation, and the screens it opens, against a
 * StandInServer seeded from stubs/server/seed. setUp points HBApplication at that server, sets
 * account 10001 of org 1001 and clears StandInCard, so each test starts with no card presented.
 * choose builds the chooser for an operation label and waits until its list adapter is set or the
 * no-card hint shows. Tests then click, take the started intent with next and build the following
 * activity from it. Afterwards card and s.data read the server's JSON tables to confirm what was
 * written.
 */
package com.seltarix.icm.csdlxy.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.seltarix.icm.blelib.comm.StandInCard;
import com.seltarix.icm.csdlxy.HBApplication;
import com.seltarix.icm.csdlxy.R;
import com.seltarix.icm.csdlxy.bean.CardInfo;
import com.seltarix.icm.csdlxy.control.TradeListHeadersListView;
import com.seltarix.icm.hcelib.hce.activity.HceCardReadResultActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import backend.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The card jobs through the card chooser and the screens it opens, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CardJobsTest {

    /**
     * Fresh per test; tearDown stops it, and tests that change its data do not leak into others.
     */
    private StandInServer s;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port, and url() reports the one chosen, so
        // HBApplication is pointed at it before any activity is built.
        s = new StandInServer(new File("stubs/server/seed")).start(0);
        HBApplication.URL = s.url();
        HBApplication.REQURL = s.url() + "/app/";
        // These ids go with the app's requests; cardFiltersPerOperation switches to account 10003
        // partway through to reach the case with no suitable cards.
        HBApplication.setAccId("10001");
        HBApplication.setOrgId("1001");
        // With no card held, the first reader click in readCardOpensTheReaderOfItsMedium fails, as
        // that test expects.
        StandInCard.hold(null);
    }

    @After
    public void tearDown() {
        s.stop();
    }

    /**
     * Unlike TestSupport.waitFor, it checks done before idling, runs the main looper's due tasks
     * without moving its clock on, and sleeps 10 ms between steps. That allows 300 steps, about 3
     * s, and it ends with one more check through assertTrue rather than throwing a timeout error.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    private CardChoiceActivity choose(int operate) throws Exception {
        // The operation is passed as its label text rather than its resource id, so the chooser
        // works from that string.
        Intent intent = new Intent().putExtra("operate", org.robolectric.RuntimeEnvironment.getApplication().getString(operate));
        final CardChoiceActivity a = Robolectric.buildActivity(CardChoiceActivity.class, intent).setup().get();
        // Either outcome ends the wait: an adapter on the list when the account has matching
        // cards, or a visible no_card view when it has none. The instanceof test also treats a
        // missing list view as not ready yet.
        waitFor(() -> a.findViewById(R.id.card_choice_listview) instanceof ListView && ((ListView) a.findViewById(R.id.card_choice_listview)).getAdapter() != null
                || a.findViewById(R.id.no_card).getVisibility() == View.VISIBLE);
        return a;
    }

    /**
     * Card numbers come back in adapter order, which the assertions compare exactly; with no
     * adapter the result is empty.
     */
    private static List<String> listed(Activity a) {
        List<String> out = new ArrayList<String>();
        ListAdapter adapter = ((ListView) a.findViewById(R.id.card_choice_listview)).getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            out.add(((CardInfo) adapter.getItem(i)).getCARDNO());
        }
        return out;
    }

    /**
     * Takes the intent off the queue, and returns null when nothing was started, as the
     * wrong-password half of reportLossChecksThePasswordAndMarksTheCardLost asserts.
     */
    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    private PopupWindow typePassword(Activity a, String pwd) throws Exception {
        a.findViewById(R.id.card_choice_yes).performClick();
        // The popup is the latest one the application showed, which is the one the yes click just
        // opened, so repeated calls each type into a new popup.
        PopupWindow p = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((EditText) p.getContentView().findViewById(R.id.card_pwd_edit)).setText(pwd);
        p.getContentView().findViewById(R.id.card_pwd_confirm).performClick();
        return p;
    }

    /**
     * Scans the server's current cards table each call, so it shows writes made during the test;
     * an unknown number gives null.
     */
    private JsonObject card(String no) {
        for (JsonObject c : s.all("cards", null, null)) {
            if (no.equals(c.get("CARDNO").getAsString())) {
                return c;
            }
        }
        return null;
    }

    @Test
    public void cardFiltersPerOperation() throws Exception {
        // Reading and recharging offer the same three cards, in the same order.
        assertEquals(Arrays.asList("100001", "100002", "100003"), listed(choose(R.string.lable_card_read)));
        assertEquals(Arrays.asList("100001", "100002", "100003"), listed(choose(R.string.lable_card_rechrage)));
        assertEquals(Arrays.asList("800001"), listed(choose(R.string.string_card_see)));
        // The trade list also offers 800001-01, which the card-account view leaves out.
        assertEquals(Arrays.asList("800001", "800001-01"), listed(choose(R.string.trade_list)));
        assertEquals(Arrays.asList("800001", "100001", "100002", "100003", "600001"), listed(choose(R.string.lable_card_charge)));
        // The two loss operations overlap only at 100002, which is why later tests see each list
        // shrink separately.
        assertEquals(Arrays.asList("100001", "100002"), listed(choose(R.string.lable_card_destroy)));
        assertEquals(Arrays.asList("100002", "100003"), listed(choose(R.string.lable_card_destroy1)));
        // An account with no suitable card gets the hint.
        HBApplication.setAccId("10003");
        CardChoiceActivity none = choose(R.string.string_card_see);
        assertEquals(View.VISIBLE, none.findViewById(R.id.no_card).getVisibility());
        // With no card listed, yes is disabled, so no job can start.
        assertFalse(none.findViewById(R.id.card_choice_yes).isEnabled());
    }

    @Test
    public void readCardOpensTheReaderOfItsMedium() throws Exception {
        CardChoiceActivity a = choose(R.string.lable_card_read);
        // With no row picked, the first listed card, 100001, is used, and it opens
        // ICCardReaderActivity.
        a.findViewById(R.id.card_choice_yes).performClick();
        Intent reader = next(a);
        assertEquals(ICCardReaderActivity.class.getName(), reader.getComponent().getClassName());
        ICCardReaderActivity r = Robolectric.buildActivity(ICCardReaderActivity.class, reader).setup().get();
        r.findViewById(R.id.card_info_btn).performClick();
        // No card is held yet, so reading fails with a toast.
        assertEquals(r.getString(R.string.lable_read_card_fail), ShadowToast.getTextOfLatestToast());
        StandInCard.hold("100001");
        r.findViewById(R.id.card_info_btn).performClick();
        // After holding 100001, the tip shows its serial, SN100001.
        assertEquals(r.getString(R.string.lable_read_card_ok, "SN100001"), ((TextView) r.findViewById(R.id.card_info_tip)).getText().toString());

        a = choose(R.string.lable_card_read);
        ListView list = (ListView) a.findViewById(R.id.card_choice_listview);
        // Row 2's view is built before the item click, then position 2, card 100003, is selected.
        list.getAdapter().getView(2, null, list);
        list.performItemClick(null, 2, 2);
        a.findViewById(R.id.card_choice_yes).performClick();
        Intent hce = next(a);
        // That card opens the HCE result screen, which shows SN100003 at once without a reader
        // click.
        assertEquals(HceCardReadResultActivity.class.getName(), hce.getComponent().getClassName());
        HceCardReadResultActivity h = Robolectric.buildActivity(HceCardReadResultActivity.class, hce).setup().get();
        assertEquals(h.getString(R.string.lable_read_card_ok, "SN100003"), ((TextView) h.findViewById(R.id.card_info_tip)).getText().toString());
    }

    @Test
    public void reportLossChecksThePasswordAndMarksTheCardLost() throws Exception {
        final CardChoiceActivity a = choose(R.string.lable_card_destroy);
        // A wrong password gives the toast, starts nothing and leaves CARDSTATE at 0.
        typePassword(a, "111111");
        waitFor(() -> a.getString(R.string.lable_card_pwd_wrong).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(next(a));
        assertEquals("0", card("100001").get("CARDSTATE").getAsString());

        // The right password finishes the chooser and opens OperationResultActivity with success
        // true. The card's CARDSTATE becomes 4, so it drops out of the loss list and only 100002
        // is left.
        typePassword(a, "123456");
        waitFor(() -> a.isFinishing());
        Intent result = next(a);
        assertEquals(OperationResultActivity.class.getName(), result.getComponent().getClassName());
        assertTrue(result.getBooleanExtra("success", false));
        assertEquals("4", card("100001").get("CARDSTATE").getAsString());
        assertEquals(Arrays.asList("100002"), listed(choose(R.string.lable_card_destroy)));
    }

    @Test
    public void cancelBraceletAfterThePassword() throws Exception {
        final CardChoiceActivity a = choose(R.string.lable_card_destroy1);
        typePassword(a, "123456");
        waitFor(() -> a.isFinishing());
        Intent tsm = next(a);
        assertEquals(TSMActivity.class.getName(), tsm.getComponent().getClassName());
        // For this job, TSMActivity is started with tag 2.
        assertEquals(2, tsm.getIntExtra("tag", 0));
        final TSMActivity t = Robolectric.buildActivity(TSMActivity.class, tsm).setup().get();
        // The click in TSMActivity completes the cancel: VALID becomes 1 and card 100002 leaves
        // this list.
        t.findViewById(R.id.card_info_btn).performClick();
        waitFor(() -> t.isFinishing());
        assertTrue(next(t).getBooleanExtra("success", false));
        assertEquals("1", card("100002").get("VALID").getAsString());
        assertEquals(Arrays.asList("100003"), listed(choose(R.string.lable_card_destroy1)));
    }

    @Test
    public void cardAccountShowsTheMainAccount() throws Exception {
        final CardChoiceActivity a = choose(R.string.string_card_see);
        a.findViewById(R.id.card_choice_yes).performClick();
        final CardDataAppActivity d = Robolectric.buildActivity(CardDataAppActivity.class, next(a)).setup().get();
        // The card number appears only after the server reply, so the wait is on it; the amounts
        // below are then filled, with two decimals and the 元 suffix.
        waitFor(() -> "800001".equals(((TextView) d.findViewById(R.id.tv_cardnum)).getText().toString()));
        assertEquals("120.50元", ((TextView) d.findViewById(R.id.tv_balance)).getText().toString());
        assertEquals("35.00元", ((TextView) d.findViewById(R.id.tvSubsidyWallet)).getText().toString());
        assertEquals("200.00元", ((TextView) d.findViewById(R.id.tv_quota)).getText().toString());
        assertEquals("500.00元", ((TextView) d.findViewById(R.id.tv_limit_day)).getText().toString());
        assertEquals("张三", ((TextView) d.findViewById(R.id.tv_name)).getText().toString());
    }

    /**
     * One adapter item is not a trade row and is subtracted: ten loaded trades give a count of 11
     * and rows 10.
     */
    private static int rows(TradeListActivity t) {
        return ((TradeListHeadersListView) t.findViewById(R.id.stickyList)).getAdapter().getCount() - 1;
    }

    private static void scrollToEnd(TradeListActivity t) {
        TradeListHeadersListView l = (TradeListHeadersListView) t.findViewById(R.id.stickyList);
        // Reports the last item as visible and the scroll as idle, which is what makes the list
        // ask for the next page. idleFor then moves the looper clock on by 1 s for any delayed
        // task.
        l.onScroll(l, 0, l.getAdapter().getCount(), l.getAdapter().getCount());
        l.onScrollStateChanged(l, TradeListHeadersListView.SCROLL_STATE_IDLE);
        shadowOf(t.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void tradesPageByTenAndOpenTheirDetail() throws Exception {
        CardChoiceActivity a = choose(R.string.trade_list);
        a.findViewById(R.id.card_choice_yes).performClick();
        final TradeListActivity t = Robolectric.buildActivity(TradeListActivity.class, next(a)).setup().get();
        // The first page holds ten trades; after scrolling, two more arrive, so this card has
        // twelve in all.
        waitFor(() -> rows(t) == 10);
        scrollToEnd(t);
        waitFor(() -> rows(t) == 12);
        // Position 0 opens the detail screen, which gets the row as a HashMap extra under map.
        t.onItemClick(null, null, 0, 0);
        Intent detail = next(t);
        HashMap<String, String> row = (HashMap<String, String>) detail.getSerializableExtra("map");
        assertEquals("银行卡充值", row.get("merchantN"));
        assertEquals("+100.00元", row.get("amount"));
        TradeDetailActivity d = Robolectric.buildActivity(TradeDetailActivity.class, detail).setup().get();
        assertEquals("+100.00元", ((TextView) d.findViewById(R.id.trade_detail_amount)).getText().toString());
    }

    @Test
    public void aFailedTradePageIsAskedAgain() throws Exception {
        CardChoiceActivity a = choose(R.string.trade_list);
        a.findViewById(R.id.card_choice_yes).performClick();
        final TradeListActivity t = Robolectric.buildActivity(TradeListActivity.class, next(a)).setup().get();
        waitFor(() -> rows(t) == 10);
        // a trade row the stand-in can't read fails page 2
        JsonObject broken = new JsonObject();
        // The empty object is appended to the server's trades table, so it falls on page 2 and
        // makes that request fail.
        s.data.getAsJsonArray("trades").add(broken);
        scrollToEnd(t);
        // The failure is detected through an HttpCallBack log entry rather than anything on
        // screen.
        waitFor(() -> !ShadowLog.getLogsForTag("HttpCallBack").isEmpty());
        // Once the bad row is removed, scrolling again asks for page 2 once more and gets the two
        // trades.
        s.data.getAsJsonArray("trades").remove(broken);
        scrollToEnd(t);
        waitFor(() -> rows(t) == 12);
    }

    @Test
    public void laterTradePagesOfACardKeepItsNumber() throws Exception {
        // The server's card JSON is turned into a CardInfo, and the trade list is opened straight
        // from it, bypassing the chooser.
        CardInfo card = new Gson().fromJson(card("100001"), CardInfo.class);
        final TradeListActivity t = Robolectric.buildActivity(TradeListActivity.class, new Intent().putExtra("cardInfo", card)).setup().get();
        waitFor(() -> rows(t) == 10);
        scrollToEnd(t);
        waitFor(() -> rows(t) == 15);
        for (int i = 0; i < 15; i++) {
            // Every row, including the five from page 2, carries card number 100001, so later page
            // requests keep the card they started with.
            assertEquals("100001", t.list.get(i).get("cardNo"));
        }
    }

    @Test
    public void listedCardsAreNotCoveredByTheLoadingDialog() throws Exception {
        choose(R.string.lable_card_destroy);
        // Once choose returns with the list filled, the latest dialog is no longer showing.
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }
}
