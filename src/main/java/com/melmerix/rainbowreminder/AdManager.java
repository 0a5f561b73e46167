/*
 * Loads one interstitial ad at a time and shows it as soon as it arrives, gated by exposure
 * history kept in preferences. initAdManager must run first, because it stores the Activity that
 * preference access, loading and showing all depend on. loadInterstitialAd skips the request if
 * the last exposure was under three hours ago, if the daily cap is reached, or if a valid ad is
 * already held. Otherwise it builds a new ad with its listeners and requests it. onADReceive
 * repeats the limit checks and shows the ad, and onADExposure records the time and raises the
 * daily count. All state is static and shared: isAdBusy blocks overlapping loads until a receive,
 * no-ad, close or render failure clears it, and destroyAd resets it.
 */
package com.melmerix.rainbowreminder;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.ads.interstitial2.UnifiedInterstitialMediaListener;
import com.qq.e.comm.listeners.ADRewardListener;
import com.qq.e.comm.listeners.NegativeFeedbackListener;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

import java.util.Calendar;
import java.util.Map;

public class AdManager {
    private static final String TAG = "AD_DEBUG";
    /**
     * Null until initAdManager runs and again after destroyAd. Preference access, loading and
     * showing return early while it is null.
     */
    private static Activity mActivity;
    private static UnifiedInterstitialAD mInterstitialAd;

    // 全局加载状态标记，防止重复加载/加载与销毁并发
    private static boolean isAdBusy = false;
    /**
     * Guards read-modify-write of the stored counters. Java locks are reentrant, so saveExposeTime
     * can call addTodayExposeCount, which calls getTodayExposeCount, all under this same lock.
     */
    private static final Object SP_LOCK = new Object();

    private static boolean videoNoOption;
    private static boolean autoPlayMute = true;
    private static int autoPlayNetworkPolicy;
    private static int minVideoDuration, maxVideoDuration;
    /**
     * Empty means no token. loadInterstitialAd picks the ad constructor based on it, and destroyAd
     * resets it to empty.
     */
    private static String s2sBiddingToken = "";

    public static void initSdk(Context context) {
        GDTAdSdk.initWithoutStart(context, AdConstant.MEDIA_ID);
    }
    
    //初始化
    public static void initAdManager(Activity activity) {
        // Kept for later preference access and as the host for loading and showing. Only its
        // application context is handed to SDK initialisation.
        mActivity = activity;
        initSdk(activity.getApplicationContext());
    }

    //视频配置
    public static void setVideoConfig(boolean videoNoOption, boolean autoPlayMute,
                                      int autoPlayNetworkPolicy, int minVideoDuration, int maxVideoDuration) {
        // These values are only stored here. They reach an ad when setAdVideoOption runs during
        // the next loadInterstitialAd.
        AdManager.videoNoOption = videoNoOption;
        AdManager.autoPlayMute = autoPlayMute;
        AdManager.autoPlayNetworkPolicy = autoPlayNetworkPolicy;
        AdManager.minVideoDuration = minVideoDuration;
        AdManager.maxVideoDuration = maxVideoDuration;
    }

    //cpc 竞价
    public static void setBiddingToken(String token) {
        s2sBiddingToken = token;
    }

    // ==================== 安全存储工具 ====================
    private static SharedPreferences getSp() {
        if (mActivity == null) return null;
        return mActivity.getSharedPreferences(AdConstant.SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns today's local midnight in epoch ms, using the default time zone. For example, 14:30
     * on a day maps to 00:00:00.000 of that day. It serves as the stored date stamp.
     */
    private static long getTodayZeroTs() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    // 获取今日曝光数，跨天则重置为0
    private static int getTodayExposeCount() {
        SharedPreferences sp = getSp();
        if (sp == null) return 0;
        long spTs = sp.getLong(AdConstant.KEY_TODAY_DATE, 0);
        long todayTs = getTodayZeroTs();

        // The check is for equality, so any stored stamp other than today's midnight counts as a
        // new day, including the default 0 on first run. The count is then reset to 0 and today's
        // stamp is written.
        if (spTs != todayTs) {
            synchronized (SP_LOCK) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt(AdConstant.KEY_TODAY_EXPOSE_COUNT, 0);
                editor.putLong(AdConstant.KEY_TODAY_DATE, todayTs);
                // 强制同步写入，防止强杀丢失数据，保持安全
                editor.commit();
                return 0;
            }
        }
        return sp.getInt(AdConstant.KEY_TODAY_EXPOSE_COUNT, 0);
    }

    // 线程安全自增、commit同步写入
    private static void addTodayExposeCount() {
        SharedPreferences sp = getSp();
        if (sp == null) return;
        synchronized (SP_LOCK) {
            // getTodayExposeCount may first reset a stale day to 0, so the first exposure of a new
            // day stores 1.
            int count = getTodayExposeCount() + 1;
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(AdConstant.KEY_TODAY_EXPOSE_COUNT, count);
            editor.commit();
        }
    }

    // 安全保存曝光时间
    private static void saveExposeTime() {
        SharedPreferences sp = getSp();
        if (sp == null) return;
        synchronized (SP_LOCK) {
            long now = System.currentTimeMillis();
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong(AdConstant.KEY_LAST_EXPOSE, now);
            editor.commit();
            // The count is raised in a separate commit after the timestamp commit, while still
            // holding SP_LOCK.
            addTodayExposeCount();
        }
    }

    // 三小时间隔 + 日累计上限 + 已有有效广告 校验
    private static boolean isIgnoreLoadAd() {
        // Returns true when loading should be skipped.
        SharedPreferences sp = getSp();
        long now = System.currentTimeMillis();
        // With no preferences or no recorded exposure, lastExpose is 0, so now minus it far
        // exceeds three hours and the gap check passes.
        long lastExpose = (sp != null) ? sp.getLong(AdConstant.KEY_LAST_EXPOSE, 0) : 0;
        // 校验1：3小时内不重复请求
        if (now - lastExpose < AdConstant.THREE_HOUR_MS) return true;
        // 校验2：超出日曝光上限不加载
        if (getTodayExposeCount() >= AdConstant.MAX_DAY_EXPOSE) return true;
        // 校验3：广告已预加载有效，不重复拉取
        return mInterstitialAd != null && mInterstitialAd.isValid();
    }

    //广告加载
    public static void loadInterstitialAd() {
        // Guards run in this order: host alive, limits allow, then no load already in flight.
        if (mActivity == null || mActivity.isFinishing()) return;
        if (isIgnoreLoadAd()) return;
        if (isAdBusy) return; // 并发加载拦截
        // Reaching this point means any held ad is not valid, since isIgnoreLoadAd returns true
        // for a valid one. The stale ad is released before it is replaced.
        if (mInterstitialAd != null) {
            mInterstitialAd.destroy();
            mInterstitialAd = null;
        }
        // Set before the request, so a second call during the load stops at the busy check.
        isAdBusy = true;
        // 广告加载数据回调接口
        final UnifiedInterstitialADListener adListener = new UnifiedInterstitialADListener() {
            @Override
            public void onADReceive() {
                // Shows as soon as the ad arrives. showInterstitialAd repeats the gap and cap
                // checks, because time passes and exposures may be counted during the load.
                if (mActivity != null && !mActivity.isFinishing()) {
                    showInterstitialAd();
                }
                // Cleared whether or not the ad was actually shown.
                isAdBusy = false;
            }

            @Override
            public void onVideoCached() {
            }

            @Override
            public void onNoAD(AdError adError) {
                isAdBusy = false;
            }

            @Override
            public void onADOpened() {
            }

            @Override
            public void onADExposure() {
                // Only an exposure updates the stored history. A received ad that is never shown
                // leaves the gap and the daily count unchanged.
                saveExposeTime();
            }

            @Override
            public void onADClicked() {
            }

            @Override
            public void onADLeftApplication() {
            }

            @Override
            public void onADClosed() {
                isAdBusy = false;
            }

            @Override
            public void onRenderSuccess() {
            }

            @Override
            public void onRenderFail() {
                isAdBusy = false;
            }
        };
        // A non-empty token selects the five-argument constructor, which takes the token as its
        // last argument.
        if (!TextUtils.isEmpty(s2sBiddingToken)) {
            // 有竞价token时作为参数传入
            mInterstitialAd = new UnifiedInterstitialAD(mActivity,
                    AdConstant.POS_ID, adListener, null, s2sBiddingToken);
        } else {
            mInterstitialAd = new UnifiedInterstitialAD(mActivity,
                    AdConstant.POS_ID, adListener);
        }
        // 设置负反馈回调
        mInterstitialAd.setNegativeFeedbackListener(new NegativeFeedbackListener() {
            @Override
            public void onComplainSuccess() {
            }
        });
        // 设置奖励回调
        mInterstitialAd.setRewardListener(new ADRewardListener() {
            @Override
            public void onReward(Map<String, Object> map) {
            }
        });
        // Every new ad gets the same static media listener, whose callbacks are all empty.
        mInterstitialAd.setMediaListener(mediaListener);
        // Must come after construction, because setAdVideoOption dereferences mInterstitialAd.
        setAdVideoOption();
        // 加载广告
        mInterstitialAd.loadAD();

    }

    // 视频播放回调接口
    private static final UnifiedInterstitialMediaListener mediaListener = new UnifiedInterstitialMediaListener() {
        @Override
        public void onVideoInit() {
        }

        @Override
        public void onVideoLoading() {
        }

        @Override
        public void onVideoReady(long videoDuration) {
        }

        @Override
        public void onVideoStart() {
        }

        @Override
        public void onVideoPause() {
        }

        @Override
        public void onVideoComplete() {
        }

        @Override
        public void onVideoError(AdError error) {
        }

        @Override
        public void onVideoPageOpen() {
        }

        @Override
        public void onVideoPageClose() {
        }
    };

    // 程序化设置视频相关配置参数
    private static void setAdVideoOption() {
        VideoOption.Builder builder = new VideoOption.Builder();
        // This default option is used when videoNoOption is true. Otherwise the option is rebuilt
        // with the stored mute flag and network policy.
        VideoOption op = builder.build();
        if (!videoNoOption) {
            op = builder.setAutoPlayMuted(autoPlayMute)
                    .setAutoPlayPolicy(autoPlayNetworkPolicy).build();
        }
        mInterstitialAd.setVideoOption(op); // 设置视频广告播放策略参数
        // Durations are passed as stored, so they are 0 if setVideoConfig was never called.
        mInterstitialAd.setMinVideoDuration(minVideoDuration);
        mInterstitialAd.setMaxVideoDuration(maxVideoDuration);
    }

    // 加载完成后若满足条件则立即显示
    private static void showInterstitialAd() {
        if (mActivity == null || mActivity.isFinishing()) return;
        // 显示前再次校验间隔与日上限
        SharedPreferences sp = getSp();
        long now = System.currentTimeMillis();
        long lastExpose = (sp != null) ? sp.getLong(AdConstant.KEY_LAST_EXPOSE, 0) : 0;
        // Same gap check as isIgnoreLoadAd. For example, with the last exposure 2 h ago, 7,200,000
        // < 10,800,000, so nothing is shown.
        if (now - lastExpose < AdConstant.THREE_HOUR_MS) return;
        if (getTodayExposeCount() >= AdConstant.MAX_DAY_EXPOSE) return;
        if (mInterstitialAd != null && mInterstitialAd.isValid()) {
            // show is posted to the activity's UI thread.
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    mInterstitialAd.show();
                }
            });
        }
    }


    /**
     * Releases the ad and clears the activity, busy flag and token. Video settings are kept.
     * Afterwards loading and preference access do nothing until initAdManager runs again.
     */
    public static void destroyAd() {
        if (mInterstitialAd != null) {
            mInterstitialAd.destroy();
            mInterstitialAd = null;
        }
        mActivity = null;
        isAdBusy = false;
        s2sBiddingToken = "";
    }
}
