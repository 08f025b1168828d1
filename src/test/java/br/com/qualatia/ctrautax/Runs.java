package br.com.qualatia.ctrautax;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/**
 * Lets the controllers' timer ticks, which arrive in real time, run on the main looper, one at a
 * time: a tick can take longer than the period, so the queue need not run empty.
 */
class Runs {
    static boolean until(BooleanSupplier condition, long ms) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (looper.isIdle())
                Thread.sleep(10);
            else
                looper.runOneTask();
            if (condition.getAsBoolean())
                return true;
        }
        return false;
    }
}
