/*
 * Schedules one exact wake-up alarm for a reminder, persists its trigger time, and handles both
 * that alarm and the boot broadcast. On boot, a stored future time is re-registered and nothing
 * else happens. A stored time already in the past is cancelled and cleared, and then, as on a
 * normal alarm delivery, KeepAliveService is started in the foreground with the REMIND_ALARM
 * action. Setting and cancelling build the same PendingIntent (request code 1001, no extras), so a
 * new alarm replaces the earlier one and cancel matches it.
 */
package com.melmerix.rainbowreminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

// AlarmReceiver.java 接收器
public class AlarmReceiver extends BroadcastReceiver {
    private final static String TAG = "rainbowreminder";
    private static final String SP_NAME = "remind_sp";
    private static final String KEY_TRIGGER_TIME = "trigger_time";

    @Override
    public void onReceive(Context context, Intent intent) {
        // 开机自启核心逻辑
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            long saveTime = getSavedTriggerTime(context);
            // -1 is the default when no time was saved, so booting with nothing scheduled starts
            // no service.
            if (saveTime == -1) {
                return;
            }
            long now = System.currentTimeMillis();
            if (saveTime > now) {
                // 提醒还未触发，重新开机注册闹钟
                setAlarmStatic(context, saveTime);
                return;
            } else {
                // 已逾期，清理残留数据
                cancelAllAlarmsStatic(context);
            }
        }
        // 闹钟触发/开机通用：拉起保活服务
        Intent serviceIntent = new Intent(context, KeepAliveService.class);
        // Reached by alarm deliveries and by boots whose stored time is not in the future.
        serviceIntent.setAction("REMIND_ALARM");
        context.startForegroundService(serviceIntent);
    }

    // 静态注册闹钟
    public static void setAlarmStatic(Context context, long triggerTime) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        // The same request code and intent give a single alarm slot. FLAG_UPDATE_CURRENT reuses an
        // existing matching PendingIntent.
        PendingIntent pi = PendingIntent.getBroadcast(context, 1001, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        if (alarmManager != null) {
            // 精准触发，休眠时也允许触发
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pi);
        }
        // 持久化触发时间
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // apply writes asynchronously, so the stored time may not yet be on disk if the process
        // dies at once.
        sp.edit().putLong(KEY_TRIGGER_TIME, triggerTime).apply();
    }

    // 读取持久化提醒时间
    public static long getSavedTriggerTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        return sp.getLong(KEY_TRIGGER_TIME, -1);
    }

    // 清空所有闹钟+本地数据
    public static void cancelAllAlarmsStatic(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 1001, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        if (alarmManager != null) {
            alarmManager.cancel(pi);
        }
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // Removing the key makes getSavedTriggerTime return -1 again.
        sp.edit().remove(KEY_TRIGGER_TIME).apply();
    }
}
