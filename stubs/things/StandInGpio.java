/*
 * Stand-in for a Raspberry Pi GPIO pin of the Android Things runtime (a device): it keeps its
 * direction and level. A run sets an input's level and reads an output's through `value`; an LCD
 * enable pin hands each falling edge to its StandInLcd; falls counts them (a coin pulse, say).
 */
package things;

import android.os.Handler;

import com.google.android.things.pio.Gpio;
import com.google.android.things.pio.GpioCallback;

public class StandInGpio implements Gpio {
    public volatile int direction = -1;
    public volatile boolean value;
    public volatile boolean closed;
    public volatile int falls;
    StandInLcd lcd;

    @Override
    public void setDirection(int direction) {
        this.direction = direction;
        if (direction != DIRECTION_IN)
            value = direction == DIRECTION_OUT_INITIALLY_HIGH;
    }

    @Override
    public void setValue(boolean value) {
        boolean fell = this.value && !value;
        this.value = value;
        if (fell) {
            falls++;
            if (lcd != null)
                lcd.latch();
        }
    }

    @Override
    public boolean getValue() {
        return value;
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public void setEdgeTriggerType(int type) {
    }

    @Override
    public void setActiveType(int type) {
    }

    @Override
    public void registerGpioCallback(Handler handler, GpioCallback callback) {
    }

    @Override
    public void unregisterGpioCallback(GpioCallback callback) {
    }
}
