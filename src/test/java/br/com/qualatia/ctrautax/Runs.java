package br.com.qualatia.ctrautax;

import java.lang.reflect.Field;
import java.util.Timer;

class Runs {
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
