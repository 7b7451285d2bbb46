/*
 * Checks HandlerTimerUtils by advancing the main looper's clock and counting onTime calls; the
 * fifth call stops the timer.
 */
package com.seltarix.icm.csdlxy.util;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HandlerTimerUtilsTest {

    private int ticks;
    private final HandlerTimerUtils timer = new HandlerTimerUtils() {
        @Override
        protected void onTime() {
            ticks++;
            if (ticks == 5) {
                stop();
            }
        }
    };

    private void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void ticksAfterTheDelayThenEachPeriod() {
        timer.start(500, 1000);
        run(400);
        assertEquals(0, ticks);
        run(100);
        assertEquals(1, ticks);
        timer.start(0, 10);
        run(2000);
        // Three ticks match the first schedule at 500, 1500 and 2500 ms; a 10 ms period would have
        // reached the stop at five.
        assertEquals(3, ticks);
    }

    @Test
    public void restartTakesTheNewPeriodAndStopEndsIt() {
        timer.start(0, 1000);
        run(0);
        timer.restart(100);
        run(250);
        // One tick at 0, then restart fires at once and again at 100 and 200 ms, making four by
        // 250 ms.
        assertEquals(4, ticks);
        run(1000);
        // The fifth tick, at 300 ms, calls stop, so no more ticks follow in the next second.
        assertEquals(5, ticks);
    }
}
