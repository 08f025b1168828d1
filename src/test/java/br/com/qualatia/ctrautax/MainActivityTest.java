/*
 * Drives MainActivity under Robolectric with Android Things shadows: the start screens, a reboot
 * after an update, installing a downloaded APK, and teardown. Each test gets an activity created
 * in its field initializer, and the After method cancels the timers of the activity and its WLD
 * controllers.
 */
package br.com.qualatia.ctrautax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static things.AndroidThings.ShadowPeripheralManager.gpio;
import static things.AndroidThings.ShadowPeripheralManager.lcd;
import static things.AndroidThings.ShadowPeripheralManager.reader;
import static things.Start.until;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.things.update.UpdateManagerStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import things.AndroidThings.ShadowDeviceManager;
import things.AndroidThings.ShadowUpdateManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit makes a new instance per test, so each test starts from a fresh onCreate; activity is
     * that same instance.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
    private final MainActivity activity = controller.get();

    @After
    public void stop() throws Exception {
        Runs.stop(activity);
    }

    @Test
    public void startShowsVersionThenKeyError() throws Exception {
        assertEquals("br.com.qualatia.ctrautax", activity.getPackageName());
        assertTrue(until(() -> lcd(1).line(1).equals("     VERSAO     "), 2000));
        for (int n = 1; n <= 2; n++)
            assertEquals("     1.07ID03   ", lcd(n).line(2));
        // BCM3 and BCM2 outputs are high after start.
        assertTrue(gpio("BCM3").value && gpio("BCM2").value);
        // The licence check then fails in this unconfigured setup and both displays show the key
        // error.
        assertTrue(until(() -> lcd(2).line(1).equals("   Key Erro     "), 6000));
        assertEquals(" Contate admin  ", lcd(1).line(2));
        assertEquals(" Contate admin  ", lcd(2).line(2));
    }

    @Test
    public void updateNeedingRebootRebootsWithMessage() throws Exception {
        // The shadow reports an update that needs a reboot before the controller's next check.
        ShadowUpdateManager.state = UpdateManagerStatus.STATE_UPDATED_NEEDS_REBOOT;
        WLDUpdateMaq update = ReflectionHelpers.getField(activity, "glUpdateMaq");
        // Zeroing glTimer on each check makes the update controller act at its next tick; the test
        // waits for the reboot.
        assertTrue(until(() -> (update.glTimer = 0) == 0 && ShadowDeviceManager.reboots > 0, 5000));
        assertEquals(1, ShadowUpdateManager.updatesPerformed);
        assertEquals("   ATUALIZANDO  ", lcd(1).line(1));
        assertEquals("     MAQUINA    ", lcd(2).line(2));
    }

    /**
     * Waits up to ms for an activity start and pops it; null when none came, which is how the test
     * asserts that nothing started.
     */
    private Intent started(long ms) throws InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        until(() -> shadow.peekNextStartedActivity() != null, ms);
        return shadow.getNextStartedActivity();
    }

    /**
     * Makes the archive at the queued download's destination parse as packageName with these
     * signatures at version 2, then reports download id as complete.
     */
    private void completed(long id, String packageName, Signature... signatures) {
        PackageInfo archive = new PackageInfo();
        archive.packageName = packageName;
        archive.signatures = signatures;
        archive.versionCode = 2;
        ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(
                shadowOf(downloads.getRequest(0)).getDestination().getPath(), archive);
        // Delivered now, as the host would, rather than behind the timer ticks queued on the looper.
        Intent intent = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        for (BroadcastReceiver receiver : shadowOf(activity.getApplication()).getReceiversForIntent(intent))
            receiver.onReceive(activity, intent);
    }

    @Test
    public void downloadedApkInstallsOnlyWhenSignedAsThisApp() throws Exception {
        ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
        // Creating the activity queues exactly one download: the APK, into the app's external
        // Download directory.
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals("http://updates.example/app-release.apk", request.getUri().toString());
        assertEquals(activity.getExternalFilesDir("Download") + "/app-release.apk", request.getDestination().getPath());
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        Signature ours = new Signature("0102"), other = new Signature("0304");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        PackageInfo installed = packages.getInternalMutablePackageInfo(activity.getPackageName());
        // Installed app signed with ours at version 2 and not yet allowed to install packages, so
        // the first accepted archive needs the settings screen.
        installed.signatures = new Signature[]{ours};
        installed.versionCode = 2;
        packages.setCanRequestPackageInstalls(false);

        // None of these five completions may install: id 1 is not the download, which the rest
        // address as 0; then a foreign package, no signatures, a foreign signature, and an archive
        // no newer than the installed one.
        completed(1, activity.getPackageName(), ours);
        completed(0, "other.package", ours);
        completed(0, activity.getPackageName());
        completed(0, activity.getPackageName(), other);
        completed(0, activity.getPackageName(), ours); // the version already installed
        // Half a second with no started activity shows none of them reached install.
        assertEquals(null, started(500));

        // With the installed version down to 1, the archive's 2 is newer, so the next completion
        // proceeds.
        installed.versionCode = 1;
        completed(0, activity.getPackageName(), ours);
        Intent settings = started(2000);
        // Without install permission the user is sent to the unknown-sources settings first.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        packages.setCanRequestPackageInstalls(true);
        // Returning from settings, even cancelled, retries with the permission now granted and
        // opens the installer view on the APK.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        Intent install = started(1000);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // Once permission is held, a completion goes straight to the install view.
        completed(0, activity.getPackageName(), ours);
        assertEquals(Intent.ACTION_VIEW, started(2000).getAction());
    }

    @Test
    public void destroyStopsTicksAndClosesReadersAndPins() throws Exception {
        assertFalse(reader("SPI0.0").closed);
        // Destroy closes both SPI readers and every listed GPIO pin.
        controller.destroy();
        assertTrue(reader("SPI0.0").closed);
        assertTrue(reader("SPI0.1").closed);
        for (int pin : new int[]{6, 5, 13, 27, 19, 26, 21, 20, 16, 12, 3, 2, 4, 22})
            assertTrue("BCM" + pin, gpio("BCM" + pin).closed);
        // After 300 ms the main looper has nothing queued, so no timer is still posting ticks.
        Thread.sleep(300);
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }
}
