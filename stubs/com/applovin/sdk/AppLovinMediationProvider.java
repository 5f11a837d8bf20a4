package com.applovin.sdk;

/** Stand-in for the AppLovin SDK's mediation provider names (see AppLovinSdk). */
public class AppLovinMediationProvider {
    public static final String MAX = "max";
}
