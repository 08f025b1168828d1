/*
 * Stand-in for the Android Things runtime (the device host), whose API jar only throws "Stub!":
 * Robolectric shadows of PeripheralManager, DeviceManager, UpdateManager and what UpdateManager
 * needs, registered in robolectric.properties. Each open pin or reader is a stand-in kept per name
 * for the run: a run's new application starts them all afresh.
 */
package things;

import android.util.Log;

import com.google.android.things.device.DeviceManager;
import com.google.android.things.pio.Gpio;
import com.google.android.things.pio.PeripheralManager;
import com.google.android.things.pio.SpiDevice;
import com.google.android.things.update.UpdateManager;
import com.google.android.things.update.UpdateManagerStatus;
import com.google.android.things.update.UpdatePolicy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class AndroidThings {
    private static Object run;

    /** Robolectric resets only its own shadows: this one's state ends with the run's application. */
    static synchronized void perRun() {
        if (run != RuntimeEnvironment.getApplication()) {
            run = RuntimeEnvironment.getApplication();
            ShadowPeripheralManager.gpios.clear();
            ShadowPeripheralManager.readers.clear();
            ShadowDeviceManager.reboots = 0;
            ShadowUpdateManager.state = UpdateManagerStatus.STATE_IDLE;
            ShadowUpdateManager.updatesPerformed = 0;
            ShadowUpdateManager.channel = null;
        }
    }

    @Implements(PeripheralManager.class)
    public static class ShadowPeripheralManager {
        private static final Map<String, StandInGpio> gpios = new HashMap<>();
        private static final Map<String, StandInRc522> readers = new HashMap<>();

        @Implementation
        protected void __constructor__() {
        }

        @Implementation
        protected static PeripheralManager getInstance() {
            return ReflectionHelpers.callConstructor(PeripheralManager.class);
        }

        @Implementation
        protected Gpio openGpio(String name) {
            return gpio(name);
        }

        @Implementation
        protected SpiDevice openSpiDevice(String name) {
            return reader(name);
        }

        /** The pin of that name; an LCD enable pin (E1 BCM13, E2 BCM27) drives its own LCD. */
        public static synchronized StandInGpio gpio(String name) {
            perRun();
            StandInGpio pin = gpios.get(name);
            if (pin == null) {
                gpios.put(name, pin = new StandInGpio());
                if (name.equals("BCM13") || name.equals("BCM27"))
                    pin.lcd = new StandInLcd(gpio("BCM19"), gpio("BCM21"), gpio("BCM20"), gpio("BCM16"), gpio("BCM12"));
            }
            return pin;
        }

        public static synchronized StandInRc522 reader(String name) {
            perRun();
            return readers.computeIfAbsent(name, n -> new StandInRc522());
        }

        /** LCD 1 (E1) or 2 (E2). */
        public static StandInLcd lcd(int n) {
            return gpio(n == 1 ? "BCM13" : "BCM27").lcd;
        }
    }

    @Implements(DeviceManager.class)
    public static class ShadowDeviceManager {
        public static volatile int reboots;

        @Implementation
        protected void __constructor__() {
        }

        @Implementation
        protected static DeviceManager getInstance() {
            perRun();
            return ReflectionHelpers.callConstructor(DeviceManager.class);
        }

        @Implementation
        protected void reboot() {
            // Only counts and logs the reboot, where the runtime restarts the device; here the run
            // simply goes on.
            reboots++;
            Log.i("AndroidThings", "reboot");
        }
    }

    @Implements(UpdateManager.class)
    public static class ShadowUpdateManager {
        public static volatile int state = UpdateManagerStatus.STATE_IDLE;
        public static volatile int updatesPerformed;
        private static String channel;

        @Implementation
        protected void __constructor__() {
        }

        @Implementation
        protected static UpdateManager getInstance() {
            perRun();
            return ReflectionHelpers.callConstructor(UpdateManager.class);
        }

        /**
         * The policy is ignored here, while the runtime applies it to how updates are downloaded
         * and installed.
         */
        @Implementation
        protected void setPolicy(UpdatePolicy policy) {
        }

        @Implementation
        protected void setChannel(String name) {
            channel = name;
        }

        @Implementation
        protected String getChannel() {
            return channel;
        }

        @Implementation
        protected boolean performUpdateNow(int policy) {
            // Only counts the call and always reports success, where the runtime would check for
            // and apply an update.
            updatesPerformed++;
            return true;
        }

        @Implementation
        protected UpdateManagerStatus getStatus() {
            UpdateManagerStatus status = ReflectionHelpers.callConstructor(UpdateManagerStatus.class);
            // The state is whatever a run last set in the static field, not the progress of any
            // real update.
            ReflectionHelpers.setField(status, "currentState", state);
            return status;
        }
    }

    @Implements(UpdateManagerStatus.class)
    public static class ShadowUpdateManagerStatus {
        @Implementation
        protected void __constructor__() {
        }
    }

    @Implements(UpdatePolicy.class)
    public static class ShadowUpdatePolicy {
        @Implementation
        protected void __constructor__() {
        }
    }

    @Implements(UpdatePolicy.Builder.class)
    public static class ShadowUpdatePolicyBuilder {
        @RealObject
        private UpdatePolicy.Builder builder;

        @Implementation
        protected void __constructor__() {
        }

        /**
         * These builder setters ignore their arguments, so build() gives a policy with none of
         * them applied.
         */
        @Implementation
        protected UpdatePolicy.Builder setPolicy(int policy) {
            return builder;
        }

        @Implementation
        protected UpdatePolicy.Builder setApplyDeadline(long deadline, TimeUnit unit) {
            return builder;
        }

        @Implementation
        protected UpdatePolicy build() {
            return ReflectionHelpers.callConstructor(UpdatePolicy.class);
        }
    }
}
