/*
 * Exercises KeepAliveService's static helpers as the native side calls them: clipboard, image
 * sharing, screen-on, permission and power checks, brand mapping and opening system pages. Each
 * test sets the system's answer through a Robolectric shadow. It then checks the returned value or
 * the activity intent the helper started. The fallback test turns on activity checking, so that
 * only registered intents resolve and each helper's second or third target is reached.
 */
package com.melmerix.rainbowreminder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

// The static calls that the app's native side makes.
@RunWith(RobolectricTestRunner.class)
public class DeviceCallsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent nextStarted() {
        // Each call pops one started intent, so the checks follow the order of the helper calls.
        // It returns null when nothing was started.
        return shadowOf(app).getNextStartedActivity();
    }

    // Job 8
    @Test
    public void clipboardReadsBackWhatWasWritten() {
        // An empty clipboard reads as an empty string, not null.
        assertEquals("", KeepAliveService.readClipboardText(app));
        KeepAliveService.setClipboardText(app, "彩虹");
        // Idling before the read lets a write that was posted to the main thread land first.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("彩虹", KeepAliveService.readClipboardText(app));
    }

    // Job 9
    @Test
    public void shareImageOffersTheFileThroughTheProvider() throws Exception {
        File png = new File(app.getFilesDir(), "qr.png");
        Files.write(png.toPath(), "png-bytes".getBytes(StandardCharsets.UTF_8));
        KeepAliveService.shareImage(app, png.getPath());

        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("分享二维码", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.melmerix.rainbowreminder.fileprovider/files/qr.png", uri.toString());
        // Reading the offered URI back through ShareReceiver gives the original bytes, so the
        // provider really serves the file.
        assertArrayEquals("png-bytes".getBytes(StandardCharsets.UTF_8), ShareReceiver.readContentUriToBytes(app, uri));

        KeepAliveService.shareImage(app, "/elsewhere/qr.png");
        // A path outside the provider's roots starts no chooser, and no exception reaches the
        // caller.
        assertNull(nextStarted());
    }

    // Job 10
    @Test
    public void keepScreenOnSetsAndClearsTheWindowFlag() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // An Activity is passed because the flag lives on its window.
        KeepAliveService.setKeepScreenOnStatic(activity, true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        KeepAliveService.setKeepScreenOnStatic(activity, false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        controller.destroy();
    }

    // Job 11
    @Test
    public void deviceChecksGiveTheSystemsAnswers() {
        // Robolectric reports notifications as enabled until the test turns them off.
        assertTrue(KeepAliveService.checkNotificationPermissionStatic(app));
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertFalse(KeepAliveService.checkNotificationPermissionStatic(app));

        PowerManager pm = app.getSystemService(PowerManager.class);
        // This reads false until the package is exempted from battery optimization, then true.
        assertFalse(KeepAliveService.checkBatteryOptimizationStatic(app));
        shadowOf(pm).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertTrue(KeepAliveService.checkBatteryOptimizationStatic(app));
        assertTrue(KeepAliveService.isNotPowerSaveModeStatic(app));
        shadowOf(pm).setIsPowerSaveMode(true);
        assertFalse(KeepAliveService.isNotPowerSaveModeStatic(app));
    }

    // Job 11: the checks run in order, so the first name that matches wins.
    @Test
    public void phoneBrandIsMappedInOrder() {
        // "huawei-honor" holds both names yet maps to huawei, so that check runs before the honor
        // one. Redmi maps to xiaomi, OnePlus to oppo and iQOO to vivo. An unmatched brand such as
        // samsung gives "other". The brand is passed as the assertion message so a failure names
        // it.
        String[][] brands = {{"huawei-honor", "huawei"}, {"HONOR", "honor"},
                {"Redmi", "xiaomi"}, {"OnePlus", "oppo"}, {"iQOO", "vivo"}, {"meizu", "meizu"}, {"samsung", "other"}};
        for (String[] brand : brands) {
            ShadowBuild.setBrand(brand[0]);
            assertEquals(brand[0], brand[1], KeepAliveService.getPhoneBrandStatic(app));
        }
    }

    // Job 12
    @Test
    public void systemPagesOpen() {
        KeepAliveService.openNotificationSettingsStatic(app);
        Intent notifications = nextStarted();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        // The package extra makes the page open on this app's own notification settings.
        assertEquals(app.getPackageName(), notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        KeepAliveService.openSoundSettingsStatic(app);
        assertEquals(Settings.ACTION_SOUND_SETTINGS, nextStarted().getAction());
        KeepAliveService.openBatterySettingsStatic(app);
        Intent battery = nextStarted();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        // The battery request targets this app through a package: URI.
        assertEquals("package:" + app.getPackageName(), battery.getDataString());
        KeepAliveService.openSystemSettingsStatic(app);
        assertEquals(Settings.ACTION_SETTINGS, nextStarted().getAction());
        KeepAliveService.openPowerSaveSettingsStatic(app);
        // This action is given as a literal string.
        assertEquals("android.intent.action.POWER_USAGE_SUMMARY", nextStarted().getAction());
    }

    // Job 12: only the activities added here can be started.
    @Test
    public void systemPagesFallBackWhenTheFirstTargetIsMissing() {
        // With activity checking on, starting an intent that nothing resolves fails, so each
        // helper must fall back.
        shadowOf(app).checkActivities(true);
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + app.getPackageName()));
        // Only the general settings page resolves, so the sound-settings helper falls back to it.
        allow(new Intent(Settings.ACTION_SETTINGS));
        KeepAliveService.openSoundSettingsStatic(app);
        assertEquals(Settings.ACTION_SETTINGS, nextStarted().getAction());

        allow(details);
        // Now the general settings page is gone and only app details resolves. The settings helper
        // therefore ends on this package's details page.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(new Intent(Settings.ACTION_SETTINGS), "settings");
        KeepAliveService.openSystemSettingsStatic(app);
        assertEquals(details.getDataString(), nextStarted().getDataString());

        ShadowBuild.setBrand("HONOR");
        ComponentName huaweiMain = new ComponentName("com.huawei.systemmanager",
                "com.huawei.systemmanager.mainscreen.MainScreenActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(huaweiMain);
        // With brand HONOR and that Huawei component present, the phone-manager helper opens it
        // directly.
        KeepAliveService.openPhoneManagerStatic(app);
        assertEquals(huaweiMain, nextStarted().getComponent());

        ShadowBuild.setBrand("meizu");
        KeepAliveService.openPhoneManagerStatic(app);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().getAction());
    }

    private void allow(Intent intent) {
        // The package "settings" is made up and only has to let PackageManager resolve the intent.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "settings";
        info.activityInfo.name = "settings." + intent.getAction();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }
}
