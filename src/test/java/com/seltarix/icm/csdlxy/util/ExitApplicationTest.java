package com.seltarix.icm.csdlxy.util;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        exits.exitTobankcardList();
        assertTrue(bank.isFinishing());
        assertFalse(main.isFinishing() || borrow.isFinishing());
        exits.exit();
        assertTrue(main.isFinishing());
        assertFalse(borrow.isFinishing());
    }
}
