package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;

/**
 * Stand-in for AppLovin MAX's full-screen ad (see com.applovin.sdk.AppLovinSdk): a load completes
 * a moment later (one second) on the main thread, as over the network, and makes it ready; showing
 * a ready ad reports it displayed, then hidden, as when the user closes it.
 */
public class MaxInterstitialAd {

    protected MaxAdListener listener;
    private boolean ready;

    /** How long a load takes. */
    static final long LOAD_MILLIS = 1000;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ready = true;
                if (listener != null) {
                    listener.onAdLoaded(new MaxAd());
                }
            }
        }, LOAD_MILLIS);
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd() {
        if (!ready) {
            return;
        }
        ready = false;
        MaxAd ad = new MaxAd();
        listener.onAdDisplayed(ad);
        watched(ad);
        listener.onAdHidden(ad);
    }

    /** What happens while the ad is on screen. */
    void watched(MaxAd ad) {
    }
}
