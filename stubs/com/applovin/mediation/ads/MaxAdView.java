package com.applovin.mediation.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Stand-in for AppLovin MAX's banner and native ad view (see com.applovin.sdk.AppLovinSdk): a
 * loaded ad shows the word "Ad".
 */
public class MaxAdView extends TextView {

    public MaxAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd() {
        setText("Ad");
    }

    /** The stand-in never refreshes on its own. */
    public void stopAutoRefresh() {
    }
}
