package com.applovin.mediation;

/** Stand-in for AppLovin MAX's ad listener (see com.applovin.sdk.AppLovinSdk). */
public interface MaxAdListener {
    void onAdLoaded(MaxAd ad);

    void onAdLoadFailed(String adUnitId, MaxError error);

    void onAdDisplayed(MaxAd ad);

    void onAdHidden(MaxAd ad);

    void onAdClicked(MaxAd ad);

    void onAdDisplayFailed(MaxAd ad, MaxError error);

    /** Not every listener overrides it. */
    default void onAdRevenuePaid(MaxAd ad) {
    }
}
