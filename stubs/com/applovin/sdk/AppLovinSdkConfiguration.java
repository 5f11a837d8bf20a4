package com.applovin.sdk;

/** Stand-in for the AppLovin SDK's configuration (see AppLovinSdk): it carries nothing. */
public class AppLovinSdkConfiguration {
}
