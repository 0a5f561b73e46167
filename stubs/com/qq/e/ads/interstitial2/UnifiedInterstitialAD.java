// Stand-in for the ad SDK (stubs/): not the vendor's code, only what AdManager calls.
// It serves a blank ad with no network: loadAD reports receipt, show reports opening and exposure.
package com.qq.e.ads.interstitial2;

import android.app.Activity;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.comm.listeners.ADRewardListener;
import com.qq.e.comm.listeners.NegativeFeedbackListener;

import java.util.Map;

public class UnifiedInterstitialAD {
    private final UnifiedInterstitialADListener listener;
    private final String token;
    private VideoOption videoOption;
    private int minVideoDuration, maxVideoDuration;
    private boolean received, shown, destroyed;

    public UnifiedInterstitialAD(Activity activity, String posId, UnifiedInterstitialADListener listener) {
        this(activity, posId, listener, null, null);
    }

    public UnifiedInterstitialAD(Activity activity, String posId, UnifiedInterstitialADListener listener,
                                 Map<String, String> params, String token) {
        this.listener = listener;
        this.token = token;
    }

    // A blank ad gives no feedback, reward or video events.
    public void setNegativeFeedbackListener(NegativeFeedbackListener listener) {
    }

    public void setRewardListener(ADRewardListener listener) {
    }

    public void setMediaListener(UnifiedInterstitialMediaListener listener) {
    }

    public void setVideoOption(VideoOption option) {
        videoOption = option;
    }

    public void setMinVideoDuration(int seconds) {
        minVideoDuration = seconds;
    }

    public void setMaxVideoDuration(int seconds) {
        maxVideoDuration = seconds;
    }

    public void loadAD() {
        if (destroyed) return;
        received = true;
        // onADReceive fires synchronously inside loadAD here, unlike the SDK, which reports it
        // only after a network request, so the ad is already valid when loadAD returns.
        listener.onADReceive();
    }

    // A received ad is valid until it is shown or destroyed.
    public boolean isValid() {
        return received && !shown && !destroyed;
    }

    public void show() {
        if (!isValid()) return;
        shown = true;
        listener.onADOpened();
        listener.onADExposure();
    }

    public void destroy() {
        destroyed = true;
    }
}
