/*
 * Runs a foreground service that keeps one silent notification posted and, when an alarm start
 * arrives after the cached trigger time, vibrates and optionally loops the default ringtone.
 * Callers cache the next alarm through refreshNextEvent into the "AlarmCache" preferences, and
 * onStartCommand reads it back through triggerEvent, which returns without ringing unless that
 * time has passed. The static sInstance, set in onCreate and cleared in onDestroy, is how the
 * static helpers reach the running service, and most of them do nothing when it is null. Clearing
 * the notification sends ACTION_STOP_SERVICE back here, which silences the alarm and stops the
 * service 4 seconds later. The remaining static methods are clipboard, sharing, screen-on and
 * system-settings helpers.
 */
package com.melmerix.rainbowreminder;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import java.io.File;

/**
 * KeepAliveService
 * <p>
 * 【核心功能】
 * 1. 前台服务保活，通知渠道 CHANNEL_NORMAL / IMPORTANCE_LOW。
 * 2. 闹钟到期时振动并按需循环播放铃声（PARTIAL_WAKE_LOCK 保持 CPU 唤醒）。
 * 3. SharedPreferences 缓存下一条闹钟的时间、内容和是否响铃。
 * 4. 清除通知时 Toast 提示 + 停止声音振动 + 4秒后去掉前台状态并自销毁。
 * 5. 剪贴板、分享、屏幕常亮等工具方法。
 * 6. 通知/电池/省电模式检测与系统设置跳转。
 */
public class KeepAliveService extends Service {

    /**
     * Every startForeground call in this class uses this id, so each rebuild replaces the same
     * notification in place instead of adding a new one.
     */
    public final static int NOTIFICATION_ID=1001;
    /**
     * The id must match in two places: onCreate creates the channel under it and
     * buildAlarmNotification posts to it.
     */
    public final static String CHANNEL_NORMAL="channel_normal";
    private final static String TAG="RainbowKeepAlive";
    /**
     * This is the only link between the static helpers and the live service. It is non-null from
     * the start of onCreate until the start of onDestroy.
     */
    private static KeepAliveService sInstance;

    // 闹钟缓存 SharedPreferences 文件名
    private static final String PREFS_NAME = "AlarmCache";

    // 通知内容：标题 + 内容文字
    private String mNotifyTitle = "彩虹提醒";
    /**
     * Holds either the cached event text or the ringing text set by triggerEvent.
     * stopAllSoundsAndVibration tells the two apart by the ringing text's suffix.
     */
    private String mNotifyContent = "";

    // WakeLock：保持 CPU 唤醒以便闹钟能响起
    private PowerManager.WakeLock mWakeLock;
    // 铃声播放器
    private MediaPlayer mMediaPlayer;
    // 振动
    private Vibrator mVibrator;
    // 主线程 Handler
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    // ======================================================================
    // 【静态工具方法】
    // ======================================================================

    /** 将下一条闹钟写入缓存（服务未运行时忽略） */
    public static void refreshNextEvent(long triggerTime, String content, boolean useRingtone) {
        // Reading the static field once means the null check and the write below use the same
        // instance, even if onDestroy clears the field in between.
        KeepAliveService instance = sInstance;
        if (instance != null) {
            // apply() writes to disk in the background, but later getSharedPreferences reads in
            // this process see the new values at once. triggerEvent reads these same three keys.
            // The notification text is not refreshed here; only onCreate loads "content".
            instance.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                    .edit()
                    .putLong("triggerTime", triggerTime)
                    .putString("content", content)
                    .putBoolean("useRingtone", useRingtone)
                    .apply();
        }
    }

    /**
     * 后台服务启动专用：以 ACTION_BACKGROUND 启动，服务立即显示前台通知，
     * 不响铃。
     */
    public static void startForegroundService(Context context) {
        // Starting with startForegroundService obliges the service to call startForeground
        // promptly. onCreate and the ACTION_BACKGROUND branch of onStartCommand both do so.
        Intent intent = new Intent(context, KeepAliveService.class);
        intent.setAction("ACTION_BACKGROUND");
        context.startForegroundService(intent);
    }

    // 获取活跃实例（服务未运行时为 null）
    public static KeepAliveService getInstance() {
        return sInstance;
    }

    /**
     * 从系统剪贴板读取文本数据，无内容时返回空字符串。
     */
    public static String readClipboardText(Context context) {
        // Only the first clip item is read. A clip whose first item carries no text, such as a
        // URI-only item, yields "".
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return "";
        }
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return "";
        }
        ClipData.Item item = clip.getItemAt(0);
        CharSequence text = item.getText();
        return text != null ? text.toString() : "";
    }

    /**
     * 将文本写入系统剪贴板。
     */
    public static void setClipboardText(Context context, String text) {
        if (context == null || text == null) {
            return;
        }
        // The write is posted to the main looper, so it happens after this method returns, on the
        // main thread, whichever thread called it.
        new Handler(context.getMainLooper()).post(() -> {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard == null) {
                return;
            }
            clipboard.setPrimaryClip(ClipData.newPlainText("", text));
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else so that static helpers called during or after creation can find
        // this service.
        sInstance = this;

        // 创建通知渠道，IMPORTANCE_LOW = 无铃声静默通知
        NotificationManager nm = getSystemService(NotificationManager.class);
        // The channel is silent and does not vibrate, so all alarm sound and vibration come from
        // the MediaPlayer and Vibrator in triggerEvent. Creating a channel whose id already exists
        // does not override the user's settings for it.
        NotificationChannel ch = new NotificationChannel(CHANNEL_NORMAL, "彩虹提醒服务", NotificationManager.IMPORTANCE_LOW);
        ch.setShowBadge(true);
        ch.enableVibration(false);
        ch.setSound(null, null);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        if (nm != null) nm.createNotificationChannel(ch);

        // 初始化 WakeLock + 铃声播放器 + 振动器 + 加载缓存通知内容
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // The lock is only created here. onStartCommand acquires it with a 180-second timeout,
        // after which the system releases it on its own.
        mWakeLock = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "Rainbow:WakeLock");
        // The new player starts idle. triggerEvent calls reset() before setDataSource, so a player
        // used earlier can be reused.
        mMediaPlayer = new MediaPlayer();
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // 从 SharedPreferences 恢复缓存的闹钟内容
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        mNotifyTitle = "彩虹提醒";
        // Only the event text survives a recreation. The title goes back to the default, so a
        // title set through updateNotificationStatic is lost.
        mNotifyContent = prefs.getString("content", "");
        // The service becomes foreground here, before onStartCommand runs. This also covers a
        // sticky restart with a null intent, which never reaches a startForeground in
        // onStartCommand.
        updateForegroundNotification();
    }

    // 触发闹钟铃声 + 振动 + 更新通知为闹钟样式
    private void triggerEvent() {
        // The cached time gates everything: a missing or future time returns before any state
        // changes. After a pass, the method silences any earlier alarm, shows the ringing text,
        // starts vibration, then optionally the ringtone. The cache is not cleared, so a later
        // call with the same cached time rings again. Any exception is logged and swallowed.
        try {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            // A default of -1 means no alarm has been cached since the preferences were created.
            long triggerTime = prefs.getLong("triggerTime", -1);
            boolean useRingtone = prefs.getBoolean("useRingtone", false);

            // 时间校验：仅触发已到期的闹钟，未到期或无数据不响铃
            long now = System.currentTimeMillis();
            // Example: with triggerTime 5000, a call at now 4999 returns without ringing, and a
            // call at now 5000 proceeds. A stored 0 or a negative value never rings.
            if (triggerTime <= 0 || now < triggerTime) return;

            // 确保干净状态再创建新的闹钟通知
            stopAllSoundsAndVibrationInternal();

            // 更新通知为闹钟样式
            mNotifyContent = useRingtone ? "🔔正在闹钟，点击查看" : "📳正在闹钟，点击查看";
            // The text set just above ends with "正在闹钟，点击查看". stopAllSoundsAndVibration matches on
            // that suffix, so both must change together.
            updateForegroundNotification();

            // 启动振动：立即起振800ms → 暂停800ms → 无限循环
            if (mVibrator != null) {
                // The pattern means 0 ms delay, 800 ms on, 800 ms off. Repeat index 0 loops from
                // the start, giving a 1.6-second cycle until cancel() is called.
                long[] pattern = {0, 800, 800};
                mVibrator.vibrate(pattern, 0);
            }

            // 需要时启动铃声循环播放
            if (useRingtone) {
                // The player is null only after onDestroy has released it, so it is recreated here
                // if needed.
                if (mMediaPlayer == null)
                    mMediaPlayer = new MediaPlayer();
                try {
                    mMediaPlayer.reset();
                    Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                    if (ringtoneUri != null) {
                        mMediaPlayer.setDataSource(this, ringtoneUri);
                        // The stream type must be set before prepare() to take effect.
                        // STREAM_ALARM makes loudness follow the alarm volume, not the ringer
                        // volume.
                        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                        mMediaPlayer.setLooping(true);
                        // prepare() is synchronous and blocks the calling thread, here the main
                        // thread from onStartCommand, until the ringtone is loaded.
                        mMediaPlayer.prepare();
                        mMediaPlayer.start();
                    }
                } catch (Exception e) {
                    // Because this catch is inner, a ringtone failure leaves the vibration already
                    // started running.
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopAllSoundsAndVibrationInternal() {
        // Stops vibration and returns the player to idle without releasing it, so triggerEvent can
        // reuse it. Only onDestroy releases it. Player state errors are swallowed by the inner
        // catch.
        try {
            if (mVibrator != null)
                mVibrator.cancel();
            if (mMediaPlayer != null) {
                try {
                    if (mMediaPlayer.isPlaying())
                        mMediaPlayer.stop();
                    mMediaPlayer.reset();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopAllSoundsAndVibration(Context context) {
        try {
            // Does nothing when the service is not running. Otherwise it silences the alarm and
            // reposts the notification with the title unchanged.
            KeepAliveService svc = getInstance();
            if (svc == null) return;
            svc.stopAllSoundsAndVibrationInternal();
            // triggerEvent put the ringing text in; show the cached event text again.
            if (svc.mNotifyContent.endsWith("正在闹钟，点击查看"))
                svc.mNotifyContent = svc.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString("content", "");
            svc.updateForegroundNotification();
        } catch (Exception e) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intent == null 表示服务被系统重启（START_STICKY 机制），
        // 获取 180 秒 WakeLock 后检查是否有到期的闹钟。
        if (intent == null) {
            try {
                // Wake locks are reference-counted by default. Checking isHeld() keeps one timed
                // acquire instead of stacking a new one on every restart.
                if (mWakeLock != null && !mWakeLock.isHeld())
                    mWakeLock.acquire(180_000);
            } catch (Exception e) {
            }
            // A restart rings only if the cached alarm is already due, because triggerEvent checks
            // the time itself.
            triggerEvent();
            return START_STICKY;
        }
        String action = intent.getAction();
        // ACTION_BACKGROUND：仅显示前台通知，不触发铃声。
        if ("ACTION_BACKGROUND".equals(action)) {
            // Reposts the notification with the current title and text. The alarm cache is not
            // read and nothing rings.
            startForeground(NOTIFICATION_ID, buildAlarmNotification());
            return START_STICKY;
        }
        // REMIND_ALARM：闹钟事件。
        // 作为前台服务获取 180 秒 WakeLock 并触发铃声。
        if ("REMIND_ALARM".equals(action)) {
            // Foreground status comes first, then the wake lock, so the CPU stays awake while
            // triggerEvent prepares audio.
            startForeground(NOTIFICATION_ID, buildAlarmNotification());
            try {
                if (mWakeLock != null && !mWakeLock.isHeld())
                    mWakeLock.acquire(180_000);
            } catch (Exception e) {
            }
            triggerEvent();
            return START_STICKY;
        }
        // ====== 关闭通知完整流程 ======
        // 1. Toast提示提醒失效  2. 立刻关闭所有声音震动
        // 3. 4秒后去掉前台状态+自销毁服务
        if ("ACTION_STOP_SERVICE".equals(action)) {
            // Step 1: Toast提示提醒失效
            mMainHandler.post(() -> Toast.makeText(KeepAliveService.this, "提醒失效，请打开「彩虹提醒」恢复", Toast.LENGTH_LONG).show());
            // Step 2: 立刻关闭所有声音和震动
            stopAllSoundsAndVibrationInternal();
            // Step 3: 4秒后去掉前台状态+自销毁服务
            mMainHandler.postDelayed(() -> {
                // Runs 4000 ms later on the main looper, giving the Toast time to show while the
                // service is alive. If onDestroy runs first, removeCallbacksAndMessages drops this
                // callback.
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
            }, 4000);
            // Not sticky, so after this stop the system does not recreate the service with a null
            // intent.
            return START_NOT_STICKY;
        }

        // 兜底：未知 action 直接销毁
        stopSelf();
        // Any other action, including a null action on a non-null intent, stops the service.
        return START_NOT_STICKY;
    }

    // 点击通知时将 MainActivity 拉到前台
    private PendingIntent getLaunchIntent() {
        Intent i = new Intent(this, MainActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity at the top receives the intent
        // instead of a new instance being stacked.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // From Android 12 (S), a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is
        // added only there.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);
        return PendingIntent.getActivity(this, 0, i, flags);
    }

    // Android 12+ 的 PendingIntent 标记 FLAG_IMMUTABLE。
    // DeleteIntent：用户划走/清除通知时触发 ACTION_STOP_SERVICE，彻底关闭闹钟。
    private Notification buildAlarmNotification() {
        // The delete intent targets this service with ACTION_STOP_SERVICE, so clearing the
        // notification runs the stop path in onStartCommand.
        Intent deleteIntent = new Intent(this, KeepAliveService.class);
        deleteIntent.setAction("ACTION_STOP_SERVICE");
        // Request code 1002 keeps this PendingIntent apart from the launch one.
        // FLAG_UPDATE_CURRENT refreshes an existing one with the same intent.
        PendingIntent deletePi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.getService(this, 1002, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.getService(this, 1002, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Title and text come from the fields at build time, so callers set the fields first and
        // then rebuild. Null sound and vibration with low priority keep the notification as silent
        // as its channel.
        return new NotificationCompat.Builder(this, CHANNEL_NORMAL).setSmallIcon(R.drawable.alarm_clock).setContentTitle(mNotifyTitle).setContentText(mNotifyContent).setPriority(NotificationCompat.PRIORITY_LOW).setCategory(NotificationCompat.CATEGORY_SERVICE).setContentIntent(getLaunchIntent()).setOngoing(true).setDeleteIntent(deletePi).setSound(null).setVibrate(null).build();
    }

    // 刷新前台通知内容
    public void updateForegroundNotification() {
        // Calling startForeground again with the same id updates the visible notification and
        // keeps the service in the foreground.
        startForeground(NOTIFICATION_ID, buildAlarmNotification());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears pending delayed work, such as the 4-second stop or a queued Toast, so nothing
        // runs against a destroyed service.
        mMainHandler.removeCallbacksAndMessages(null);
        // Cleared before teardown, so static helpers called during or after destruction find no
        // instance and return early.
        sInstance = null;
        // 1. 停止铃声和震动
        stopAllSoundsAndVibrationInternal();
        // 2. 释放 WakeLock
        if (mWakeLock != null && mWakeLock.isHeld()) mWakeLock.release();
        // 3. 释放 MediaPlayer
        if (mMediaPlayer != null) {
            // After release() the player cannot be used again. The field is nulled so triggerEvent
            // would create a new one.
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // 4. 取消前台通知
        stopForeground(STOP_FOREGROUND_REMOVE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start intents.
        return null;
    }

    // ==============================================================
    // 供外部调用的静态方法
    // ==============================================================

    // 更新前台通知的标题和内容（服务未运行时忽略）
    public static void updateNotificationStatic(Context ctx, String title, String content) {
        // Both fields are replaced before the rebuild. The text set here is overwritten by
        // triggerEvent's ringing text when an alarm rings.
        KeepAliveService svc = getInstance();
        if (svc == null) return;
        svc.mNotifyTitle = title;
        svc.mNotifyContent = content;
        svc.updateForegroundNotification();
    }

    // 检测系统通知权限是否开启
    public static boolean checkNotificationPermissionStatic(Context ctx) {
        // Reports only the app-wide notification switch, not the state of individual channels.
        return ((NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE)).areNotificationsEnabled();
    }

    // 跳转到系统「应用通知设置」页面
    // 用户可从该页面手动开启通知权限
    public static void openNotificationSettingsStatic(Context ctx) {
        Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        i.putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
        // NEW_TASK is required when ctx is not an Activity. NO_HISTORY keeps the settings screen
        // out of the back stack once it is left.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
        ctx.startActivity(i);
    }

    // 跳转到系统「声音设置」页面
    public static void openSoundSettingsStatic(Context ctx) {
        // Only ActivityNotFoundException triggers the fallback, and the fallback's own failure
        // propagates to the caller.
        try {
            // 优先跳转到声音设置页
            Intent i = new Intent(Settings.ACTION_SOUND_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
            ctx.startActivity(i);
        } catch (ActivityNotFoundException e) {
            // 降级：跳转到系统设置主页
            Intent i = new Intent(Settings.ACTION_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        }
    }

    // 检测当前 App 是否已被加入电池优化白名单
    public static boolean checkBatteryOptimizationStatic(Context ctx) {
        PowerManager pm = (PowerManager) ctx.getSystemService(POWER_SERVICE);
        // Returns true when the app is already exempt from battery optimization.
        return pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
    }

    // 跳转到系统「忽略电池优化」授权页面
    // 引导用户将 App 加入白名单
    public static void openBatterySettingsStatic(Context ctx) {
        Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        // The "package:" data URI names this app, so the system dialog asks about this app only.
        i.setData(Uri.parse("package:" + ctx.getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
        ctx.startActivity(i);
    }

    // ======================================================================
    // 检测手机品牌
    // 返回: "huawei" / "xiaomi" / "oppo" / "vivo" / "honor" / "meizu" / "other"
    // ======================================================================
    public static String getPhoneBrandStatic(Context context) {
        // Checks run in order and the first match wins. Example: "redmi" gives "xiaomi", "realme"
        // gives "oppo", and a brand containing both "huawei" and "honor" gives "huawei". The short
        // brand "hw" matches only exactly.
        String brand = Build.BRAND.toLowerCase();
        if (brand.contains("huawei") || brand.equals("hw")) return "huawei";
        if (brand.contains("honor")) return "honor";
        if (brand.contains("xiaomi") || brand.contains("redmi")) return "xiaomi";
        if (brand.contains("oppo") || brand.contains("realme") || brand.contains("oneplus")) return "oppo";
        if (brand.contains("vivo") || brand.contains("iqoo")) return "vivo";
        if (brand.contains("meizu")) return "meizu";
        return "other";
    }

    // ======================================================================
    // 跳转到系统设置
    // 通用设置入口失败时跳转到本 App 详情页
    // ======================================================================
    public static void openSystemSettingsStatic(Context ctx) {
        // 方案一：通用设置入口
        try {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_NO_HISTORY);
            ctx.startActivity(intent);
            // Returning here skips the fallback. Any exception from the first start leads to the
            // app details page instead.
            return;
        } catch (Exception e) {
            // 继续尝试下一个方式
        }
        // 方案二（兜底）：跳转至本 App 详情页
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + ctx.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_NO_HISTORY);
            ctx.startActivity(intent);
        } catch (Exception e) {
            // 两种跳转都不可用时不做任何处理
        }
    }

    // ======================================================================
    // 跳转到各品牌手机管家
    //
    // 行为设计：
    // 1. 尝试通过 PackageManager 启动手机管家/安全中心 APP（华为/荣耀/魅族）
    // 2. 拉起失败时依次尝试对应品牌手机管家的已知 Activity
    // 3. 都不可用时跳转到应用详情页
    // ======================================================================
    public static void openPhoneManagerStatic(Context context) {
        // Tries three ways in order: the brand manager's launcher intent, then its known
        // activities one by one, then this app's details page. Only Huawei, Honor and Meizu brands
        // get the first two ways; other brands go straight to the details page.
        try {
            String brand = Build.BRAND.toLowerCase();
            Intent launchIntent = null;
            if (brand.contains("huawei")) {
                launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.huawei.systemmanager");
            } else if (brand.contains("honor")) {
                launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.hihonor.systemmanager");
                // Honor brands fall back to the Huawei package name when the Honor one has no
                // launcher entry.
                if (launchIntent == null)
                    launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.huawei.systemmanager");
            } else if (brand.contains("meizu")) {
                launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.meizu.safe");
            }

            // Tracks whether any start so far succeeded, so later stages run only after every
            // earlier one failed.
            boolean launched = false;
            if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
                try {
                    context.startActivity(launchIntent);
                    launched = true;
                } catch (Exception e) {
                }
            }

            if (!launched) {
                ComponentName[] candidates = null;
                if (brand.contains("huawei")) {
                    candidates = new ComponentName[]{
                            new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.MainActivity")};
                } else if (brand.contains("honor")) {
                    candidates = new ComponentName[]{
                            new ComponentName("com.hihonor.systemmanager", "com.hihonor.systemmanager.mainscreen.MainScreenActivity"),
                            new ComponentName("com.hihonor.systemmanager", "com.hihonor.systemmanager.MainActivity"),
                            new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.mainscreen.MainScreenActivity"),
                            new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.MainActivity")};
                } else if (brand.contains("meizu")) {
                    candidates = new ComponentName[]{
                            new ComponentName("com.meizu.safe", "com.meizu.safe.SecurityMainActivity"),
                            new ComponentName("com.meizu.safe", "com.meizu.safe.MainActivity"),
                            new ComponentName("com.meizu.safe", "com.meizu.safe.permission.PermissionMainActivity")};
                }
                if (candidates != null) {
                    // The first component that starts wins. startActivity throws for a missing
                    // component, and the catch moves on to the next candidate.
                    for (ComponentName component : candidates) {
                        try {
                            Intent intent = new Intent();
                            intent.setComponent(component);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
                            context.startActivity(intent);
                            launched = true;
                            break;
                        } catch (Exception e) {
                            // 尝试下一个
                        }
                    }
                }
            }

            // If this start throws, the outer catch tries the same intent again, and a second
            // failure propagates to the caller.
            if (!launched) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
            context.startActivity(intent);
        }
    }

    // ======================================================================
    // 省电模式
    // ======================================================================

    // 检测当前是否未开启省电模式（开启时返回 false）
    public static boolean isNotPowerSaveModeStatic(Context context) {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(POWER_SERVICE);
            // Returns true when power-save mode is off. If the check throws, it also returns true,
            // treating the mode as off.
            return !pm.isPowerSaveMode();
        } catch (Exception e) {
            return true; // 无法检测时按未开启处理
        }
    }

    // 打开省电模式设置页面
    public static void openPowerSaveSettingsStatic(Context context) {
        // There is no fallback here, so ActivityNotFoundException reaches the caller.
        Intent i = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    public static void shareImage(Context context, String path) {
        try {
            File imageFile = new File(path);
            // The authority must match the app's FileProvider declaration, and the file must lie
            // under one of its configured paths. Otherwise getUriForFile throws, and the catch
            // below only logs it.
            Uri contentUri = FileProvider.getUriForFile(context, "com.melmerix.rainbowreminder.fileprovider", imageFile);

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/png");
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            // Grants the receiving app read access to this content URI, which it could not open
            // otherwise.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The chooser is what is started, so it carries NEW_TASK for a non-Activity context.
            context.startActivity(Intent.createChooser(shareIntent, "分享二维码").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ======================================================================
    // 屏幕常亮——通过 FLAG_KEEP_SCREEN_ON 控制
    // ======================================================================
    //
    // 在 UI 线程向当前 Activity 的 Window 添加/移除 FLAG_KEEP_SCREEN_ON。

    public static void setKeepScreenOnStatic(Activity activity, boolean enable) {
        if (activity == null) return;
        // runOnUiThread runs at once when already on the UI thread and posts otherwise. The flag
        // applies only while this window is visible.
        activity.runOnUiThread(() -> {
            Window window = activity.getWindow();
            if (window == null) return;
            if (enable) {
                // 添加 FLAG_KEEP_SCREEN_ON：系统保持屏幕亮起，避免息屏
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }
}
