package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;

/**
 * Stand-in for AppLovin MAX's full-screen ad (see com.applovin.sdk.AppLovinSdk): a load makes it
 * ready at once; showing a ready ad reports it displayed, then hidden, as when the user closes it.
 */
public class MaxInterstitialAd {

    protected MaxAdListener listener;
    private boolean ready;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        ready = true;
        if (listener != null) {
            listener.onAdLoaded(new MaxAd());
        }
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
