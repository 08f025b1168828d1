/*
 * Start: the host's part of starting the program, which here is Robolectric in place of Android
 * Things. It starts the command-server replacement with stubs/server/cards.txt, points the JVM's
 * proxy properties at it, runs MainActivity with its main looper turning for the seconds given
 * (60 by default), and prints both LCDs whenever they change, and each reboot.
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=things.Start [-Dexec.args=SECONDS]
 */
package things;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import br.com.qualatia.ctrautax.MainActivity;
import server.CommandServer;
import things.AndroidThings.ShadowDeviceManager;
import things.AndroidThings.ShadowPeripheralManager;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) throws Exception {
        // the run happens in Robolectric's class loader: it takes the seconds as a property
        System.setProperty("start.seconds", args.length > 0 ? args[0] : "60");
        CommandServer.proxied(Paths.get("stubs/server/cards.txt"));
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static String lcd(int n) {
        StandInLcd lcd = ShadowPeripheralManager.lcd(n);
        return "LCD" + n + " [" + lcd.line(1) + "|" + lcd.line(2) + "]";
    }

    /**
     * Turns the main looper, one task at a time, until the condition holds or the time is up: the
     * timers' ticks arrive in real time and a tick can take longer than the period.
     */
    public static boolean until(BooleanSupplier condition, long ms) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            if (looper.isIdle())
                Thread.sleep(10);
            else
                looper.runOneTask();
            if (condition.getAsBoolean())
                return true;
        }
        return false;
    }

    @Test
    public void run() throws Exception {
        int seconds = Integer.parseInt(System.getProperty("start.seconds"));
        // create(), not setup(): setup() runs every queued tick at each later step, unprinted
        Robolectric.buildActivity(MainActivity.class).create();
        System.out.println("started: UDP configuration on port 8421, for " + seconds + " s");
        String[] shown = {""};
        int[] reboots = {0};
        until(() -> {
            String now = lcd(1) + "  " + lcd(2);
            if (!now.equals(shown[0]))
                System.out.println(shown[0] = now);
            for (; reboots[0] < ShadowDeviceManager.reboots; reboots[0]++)
                System.out.println("reboot");
            return false;
        }, seconds * 1000L);
    }
}
