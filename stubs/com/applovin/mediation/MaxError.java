package com.applovin.mediation;

/** Stand-in for an AppLovin MAX error (see com.applovin.sdk.AppLovinSdk). */
public class MaxError {
}
