/*
 * Runs MainActivity through Robolectric. The launch test follows the service intent the activity
 * starts, hosts that service and checks its notification and the ad the launch loaded and showed.
 * It also prints a summary line and checks that destroy releases the ad manager's activity. The
 * share tests check that ShareReceiver hands out an image share once, whether it arrives at launch
 * or reaches the running activity through onNewIntent.
 */
package com.melmerix.rainbowreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // Job 1; README's start command: launches the app and prints what came up.
    @Test
    public void launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        // The activity starts the service itself, so the queued intent shows its class and action.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), started.getComponent().getClassName());
        assertEquals("ACTION_BACKGROUND", started.getAction());
        // The service is hosted with the exact intent the activity sent.
        ServiceController<KeepAliveService> host = Robolectric.buildService(KeepAliveService.class, started);
        KeepAliveService service = host.create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Exactly CLEAR_TOP and SINGLE_TOP, so a tap brings back the existing MainActivity rather
        // than stacking a new one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, tap.getFlags());

        Object ad = ReflectionHelpers.getStaticField(AdManager.class, "mInterstitialAd");
        // The maximum set in onCreate reached the ad built by the launch load.
        assertEquals(AdConstant.VIDEO_DURATION_SETTING_MAX, (int) ReflectionHelpers.getField(ad, "maxVideoDuration"));
        SharedPreferences adConfig = activity.getSharedPreferences(AdConstant.SP_NAME, Context.MODE_PRIVATE);
        assertEquals(1, adConfig.getInt(AdConstant.KEY_TODAY_EXPOSE_COUNT, 0));
        System.out.println("MainActivity resumed; foreground notification on "
                + notification.getChannelId() + ": " + shadowOf(notification).getContentTitle()
                + "; interstitial shown, exposures today: " + adConfig.getInt(AdConstant.KEY_TODAY_EXPOSE_COUNT, 0)
                + ", valid after show: " + ReflectionHelpers.callInstanceMethod(ad, "isValid"));

        // The whole lifecycle runs down to destroy, after which the ad manager no longer holds the
        // activity.
        controller.pause().stop().destroy();
        assertNull(ReflectionHelpers.getStaticField(AdManager.class, "mActivity"));
        host.destroy();
    }

    /**
     * Any content URI works, since the tests only compare its string.
     */
    private static final Uri IMAGE = Uri.parse("content://gallery/images/7");

    @Before
    public void forgetShares() {
        // Static state outlives a single test, so each test starts with no share cached and none
        // consumed.
        ReflectionHelpers.setStaticField(ShareReceiver.class, "sLastSharedUri", "");
        ReflectionHelpers.setStaticField(ShareReceiver.class, "sIntentConsumed", false);
    }

    private static Intent share(String type) {
        return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, IMAGE);
    }

    // Job 2: a share that launches the app
    @Test
    public void launchShareIsReadOnce() {
        ActivityController<MainActivity> text = Robolectric.buildActivity(MainActivity.class, share("text/plain")).setup();
        // Only image shares are kept, so a text/plain share gives an empty string.
        assertEquals("", ShareReceiver.getSharedImageUriString(text.get()));
        text.destroy();

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, share("image/png")).setup();
        assertEquals(IMAGE.toString(), ShareReceiver.getSharedImageUriString(controller.get()));
        // The first read consumes the share, so a second read gives an empty string.
        assertEquals("", ShareReceiver.getSharedImageUriString(controller.get()));
        controller.destroy();
    }

    // Job 2: a share that reaches the running app
    @Test
    public void runningAppShareIsReadOnce() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals("", ShareReceiver.getSharedImageUriString(activity));
        controller.newIntent(share("image/jpeg"));
        // newIntent reaches the same instance through onNewIntent rather than creating a new
        // activity.
        assertSame(activity, controller.get());
        assertEquals(IMAGE.toString(), ShareReceiver.getSharedImageUriString(activity));
        assertEquals("", ShareReceiver.getSharedImageUriString(activity));
        // A provider file that does not exist gives null rather than throwing.
        assertNull(ShareReceiver.readContentUriToBytes(activity,
                Uri.parse("content://com.melmerix.rainbowreminder.fileprovider/files/missing.png")));
        controller.destroy();
    }
}
