package com.applovin.mediation;

/** Stand-in for an AppLovin MAX reward (see com.applovin.sdk.AppLovinSdk). */
public class MaxReward {
}
