/*
 * Starts the keep-alive foreground service, then gives the ad manager this activity, sets video
 * options and requests an interstitial. A running instance passes an ACTION_SEND stream to
 * ShareReceiver, and it releases the ad before the activity itself is destroyed.
 */
package com.melmerix.rainbowreminder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

// 启动入口：界面由原生层绘制，这里拉起保活服务、广告，并接收分享
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KeepAliveService.startForegroundService(this);
        AdManager.initAdManager(this);
        // These settings are set before the load because each load builds its ad from the video
        // settings stored at that moment. AdManagerTest sees new values only after a fresh load.
        AdManager.setVideoConfig(false, true, 0,
                AdConstant.VIDEO_DURATION_SETTING_MIN, AdConstant.VIDEO_DURATION_SETTING_MAX);
        AdManager.loadInterstitialAd();
    }

    // 运行中收到的分享交给 ShareReceiver 缓存
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            // The type is not checked here, and a share without a stream passes null straight on.
            ShareReceiver.pushShareUri(intent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
    }

    @Override
    protected void onDestroy() {
        AdManager.destroyAd();
        super.onDestroy();
    }
}
