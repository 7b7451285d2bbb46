/*
 * Checks that ExitApplication keeps separate activity groups and that each exit call finishes only
 * the activities of its own group.
 */
package com.seltarix.icm.csdlxy.util;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ExitApplicationTest {

    @Test
    public void eachGroupFinishesOnlyItsOwnActivities() {
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        Activity bank = Robolectric.buildActivity(Activity.class).setup().get();
        Activity borrow = Robolectric.buildActivity(Activity.class).setup().get();
        ExitApplication exits = ExitApplication.getInstance();
        exits.addActivity(main);
        exits.addbankcardActivity(bank);
        exits.addBorrowVaildActivity(borrow);
        // Only the bank-card group is finished; the main and borrow groups are left alone.
        exits.exitTobankcardList();
        assertTrue(bank.isFinishing());
        assertFalse(main.isFinishing() || borrow.isFinishing());
        exits.exit();
        assertTrue(main.isFinishing());
        // exit finishes the main group but not the borrow group.
        assertFalse(borrow.isFinishing());
    }

    /**
     * Counts finish calls, so a second exit on the same group would show up as a count above one.
     */
    public static class Counted extends Activity {
        int finishes;

        @Override
        public void finish() {
            finishes++;
            super.finish();
        }
    }

    @Test
    public void anExitLetsGoOfTheActivitiesItFinished() {
        Counted main = Robolectric.buildActivity(Counted.class).setup().get();
        Counted bank = Robolectric.buildActivity(Counted.class).setup().get();
        ExitApplication exits = ExitApplication.getInstance();
        exits.addActivity(main);
        exits.addbankcardActivity(bank);
        exits.exit();
        exits.exitTobankcardList();
        exits.exit();
        exits.exitTobankcardList();
        // Each activity finishes once across two rounds of exits, so a group lets go of the
        // activities it has finished.
        assertEquals(1, main.finishes);
        assertEquals(1, bank.finishes);
    }
}
