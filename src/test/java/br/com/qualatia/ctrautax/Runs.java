package br.com.qualatia.ctrautax;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Timer;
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

    /** Cancels the timers of a controller, or of an activity and the controllers it holds. */
    static void stop(Object owner) throws IllegalAccessException {
        for (Field field : owner.getClass().getDeclaredFields()) {
            field.setAccessible(true);
            Object value = field.get(owner);
            if (value instanceof Timer)
                ((Timer) value).cancel();
            else if (value != null && owner instanceof MainActivity && field.getType().getSimpleName().startsWith("WLD"))
                stop(value);
        }
    }
}
