/*
 * Checks AlarmReceiver from both ends. The tests schedule an alarm and cancel it. They also fire
 * the scheduled alarm, which ends in KeepAliveService getting a REMIND_ALARM start, and deliver
 * ACTION_BOOT_COMPLETED with various saved trigger times. The scheduled alarm and its
 * PendingIntent are read from the AlarmManager shadow. The saved time lives under "trigger_time"
 * in the "remind_sp" preferences, which the boot test edits directly.
 */
package com.melmerix.rainbowreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowVibrator;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow records each alarm's type, time and PendingIntent, so no real clock has to pass.
     */
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    // Job 3
    @Test
    public void scheduleSavesAndCancelClearsTheExactAlarm() {
        // The alarm is set one minute ahead so that it is a future alarm, like one set by the
        // user.
        long t = System.currentTimeMillis() + 60_000;
        AlarmReceiver.setAlarmStatic(app, t);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.isAllowWhileIdle());
        assertEquals(t, alarm.getTriggerAtMs());
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // This saved time is what a reboot reads back to restore the alarm.
        assertEquals(t, AlarmReceiver.getSavedTriggerTime(app));

        AlarmReceiver.cancelAllAlarmsStatic(app);
        assertNull(alarms.getNextScheduledAlarm());
        // A value of -1 marks that no alarm is saved.
        assertEquals(-1, AlarmReceiver.getSavedTriggerTime(app));
    }

    // Job 4: the running service caches a due event, the alarm fires, the host starts the service.
    @Test
    public void alarmFiringRingsTheDueEvent() throws Exception {
        // The service is only created, not started. That is enough for refreshNextEvent to cache,
        // since KeepAliveServiceTest shows it drops events when no service exists.
        ServiceController<KeepAliveService> controller = Robolectric.buildService(KeepAliveService.class).create();
        // The event is due now and its ring flag is false, so the service should vibrate rather
        // than play the ringtone.
        KeepAliveService.refreshNextEvent(System.currentTimeMillis(), "喝水", false);
        AlarmReceiver.setAlarmStatic(app, System.currentTimeMillis());
        // Sending the PendingIntent acts as the alarm going off, and idling the main looper lets
        // the receiver run.
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("REMIND_ALARM", started.getAction());
        // The start delivers the action the receiver sent. The pattern [0, 800, 800] means no
        // delay, 800 ms of vibration and 800 ms of pause. Repeat index 0 loops the whole pattern
        // until it is stopped.
        KeepAliveService service = controller.withIntent(started).startCommand(0, 1).get();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("📳正在闹钟，点击查看",
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
        ShadowVibrator vibrator = shadowOf(app.getSystemService(Vibrator.class));
        assertTrue(vibrator.isVibrating());
        assertEquals("[0, 800, 800]", Arrays.toString(vibrator.getPattern()));
        assertEquals(0, vibrator.getRepeat());
        controller.destroy();
    }

    // Job 5
    @Test
    public void bootRegistersAFutureAlarmAndRingsAnOverdueOne() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // With nothing saved, a boot schedules nothing and starts no service.
        deliver(boot);
        assertNull(alarms.getNextScheduledAlarm());
        assertNull(shadowOf(app).getNextStartedService());

        long future = System.currentTimeMillis() + 60_000;
        // A saved time one minute ahead is re-registered unchanged on boot, and nothing rings yet.
        app.getSharedPreferences("remind_sp", 0).edit().putLong("trigger_time", future).apply();
        deliver(boot);
        assertEquals(future, alarms.getNextScheduledAlarm().getTriggerAtMs());
        assertNull(shadowOf(app).getNextStartedService());

        // A trigger time of 1 ms after the epoch is long overdue. Boot clears it to -1, schedules
        // nothing and starts the service with REMIND_ALARM so the event rings at once.
        app.getSharedPreferences("remind_sp", 0).edit().putLong("trigger_time", 1).apply();
        deliver(boot);
        assertEquals(-1, AlarmReceiver.getSavedTriggerTime(app));
        assertNull(alarms.getNextScheduledAlarm());
        assertEquals("REMIND_ALARM", shadowOf(app).getNextStartedService().getAction());
    }

    private void deliver(Intent boot) {
        // The broadcast is only queued until the main looper idles.
        app.sendBroadcast(boot);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
