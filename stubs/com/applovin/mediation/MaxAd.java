package com.applovin.mediation;

/** Stand-in for an AppLovin MAX ad (see com.applovin.sdk.AppLovinSdk): one shown ad. */
public class MaxAd {
}
