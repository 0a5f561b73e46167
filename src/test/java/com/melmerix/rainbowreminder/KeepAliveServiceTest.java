/*
 * Drives KeepAliveService through start commands carrying its actions and reads the results from
 * shadows. Those results are the foreground notification, the player, the vibrator, toasts and the
 * stop state. Events reach the service through refreshNextEvent, which writes the "AlarmCache"
 * preferences only while an instance exists. REMIND_ALARM then rings the cached event only if it
 * is due. ACTION_STOP_SERVICE silences at once and stops the service after a delay, which the main
 * looper's clock advances.
 */
package com.melmerix.rainbowreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.Toast;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test object for each test, so each test gets a fresh, uncreated
     * controller.
     */
    private final ServiceController<KeepAliveService> controller = Robolectric.buildService(KeepAliveService.class);

    @After
    public void stopService() {
        // getInstance is null when the test never started the service, and the controller is not
        // destroyed then.
        if (KeepAliveService.getInstance() != null) controller.destroy();
    }

    private KeepAliveService start(String action) {
        // This creates the service and delivers the first start with startId 1. Later starts in a
        // test reuse the same instance with higher ids.
        return controller.create().withIntent(new Intent(action)).startCommand(0, 1).get();
    }

    private String notificationText(KeepAliveService service) {
        return shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText().toString();
    }

    // Job 3: cached only while the service runs.
    @Test
    public void refreshNextEventCachesWhileRunning() {
        // With no instance running, the event is dropped and the cache stays empty.
        KeepAliveService.refreshNextEvent(5, "dropped", true);
        assertFalse(app.getSharedPreferences("AlarmCache", 0).contains("triggerTime"));

        start("ACTION_BACKGROUND");
        // While the service runs, the cache keeps the time, the content and the ring flag under
        // these keys.
        KeepAliveService.refreshNextEvent(42, "开会", true);
        SharedPreferences cache = app.getSharedPreferences("AlarmCache", 0);
        assertEquals(42, cache.getLong("triggerTime", -1));
        assertEquals("开会", cache.getString("content", ""));
        assertTrue(cache.getBoolean("useRingtone", false));
    }

    // Job 4: a due event with the ring flag loops the default ringtone on the alarm stream.
    @Test
    public void dueEventWithRingFlagLoopsTheRingtone() {
        // Registering the default ringtone's media info (1000 ms long, no preparation delay) lets
        // the shadow player prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        start("ACTION_BACKGROUND");
        // The event is 1 ms overdue, so it counts as due, and its ring flag is true.
        KeepAliveService.refreshNextEvent(System.currentTimeMillis() - 1, "开会", true);
        KeepAliveService service = controller.withIntent(new Intent("REMIND_ALARM")).startCommand(0, 2).get();

        assertEquals("🔔正在闹钟，点击查看", notificationText(service));
        MediaPlayer player = ReflectionHelpers.getField(service, "mMediaPlayer");
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        // The alarm stream follows the alarm volume rather than the ringer volume.
        assertEquals(AudioManager.STREAM_ALARM, shadowOf(player).getTheAudioStreamType());

        // The static stop needs only a context and silences both the player and the vibrator.
        KeepAliveService.stopAllSoundsAndVibration(app);
        assertFalse(player.isPlaying());
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
    }

    // Job 4 and 6: an event not yet due, or nothing cached, does not ring; a null-intent restart rings a due one.
    @Test
    public void onlyADueEventRings() {
        start("REMIND_ALARM");
        // An empty cache gives an empty text in the keep-alive notification.
        assertEquals("", notificationText(controller.get()));
        // An event a minute ahead is not due, so the second REMIND_ALARM neither vibrates nor
        // rings.
        KeepAliveService.refreshNextEvent(System.currentTimeMillis() + 60_000, "later", true);
        controller.withIntent(new Intent("REMIND_ALARM")).startCommand(0, 2);
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());

        KeepAliveService.refreshNextEvent(System.currentTimeMillis() - 1, "now", false);
        KeepAliveService service = controller.get();
        // A null intent, as when the system restarts the service, still checks the cache and rings
        // the due event.
        service.onStartCommand(null, 0, 3);
        assertEquals("📳正在闹钟，点击查看", notificationText(service));
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        // With the ring flag false, the player exists but stays silent.
        assertFalse(((MediaPlayer) ReflectionHelpers.getField(service, "mMediaPlayer")).isPlaying());
    }

    // Job 6
    @Test
    public void keepAliveNotification() {
        // The cached content becomes the keep-alive notification's text.
        app.getSharedPreferences("AlarmCache", 0).edit().putString("content", "明早八点").apply();
        KeepAliveService service = start("ACTION_BACKGROUND");
        assertSame(service, KeepAliveService.getInstance());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(KeepAliveService.CHANNEL_NORMAL, notification.getChannelId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(KeepAliveService.CHANNEL_NORMAL));
        assertEquals("明早八点", notificationText(service));
        assertEquals(R.drawable.alarm_clock, notification.getSmallIcon().getResId());
        assertNotNull(app.getDrawable(notification.getSmallIcon().getResId()));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // Swiping the notification away sends ACTION_STOP_SERVICE back to this service.
        Intent swipe = shadowOf(notification.deleteIntent).getSavedIntent();
        assertEquals("ACTION_STOP_SERVICE", swipe.getAction());
        assertEquals(KeepAliveService.class.getName(), swipe.getComponent().getClassName());

        KeepAliveService.updateNotificationStatic(app, "标题", "内容");
        assertEquals("标题", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
        assertEquals("内容", notificationText(service));

        assertFalse(shadowOf(service).isStoppedBySelf());
        // An unknown action makes the service stop itself.
        controller.withIntent(new Intent("UNKNOWN")).startCommand(0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    // Job 7
    @Test
    public void dismissalStopsRingingAtOnceAndTheServiceAfterFourSeconds() {
        start("ACTION_BACKGROUND");
        KeepAliveService.refreshNextEvent(System.currentTimeMillis() - 1, "开会", false);
        KeepAliveService service = controller.withIntent(new Intent("REMIND_ALARM")).startCommand(0, 2).get();
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());

        controller.withIntent(new Intent("ACTION_STOP_SERVICE")).startCommand(0, 3);
        // Ringing stops at once, but the stop itself is delayed.
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        // At 3999 ms the toast has shown and the service still runs. One more millisecond reaches
        // 4000 ms, when it leaves the foreground, removes the notification and stops itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3999));
        assertEquals("提醒失效，请打开「彩虹提醒」恢复", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        assertFalse(shadowOf(service).isStoppedBySelf());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
