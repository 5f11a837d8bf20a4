package app.startup;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClientImpl;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.quarivik.software.whatsapp.wmultimessengerandstatussaver.MainActivity;

import java.util.List;

public class MainSdkInitializer implements AppLovinSdk.SdkInitializationListener {

    public final MainActivity activity;

    public MainSdkInitializer(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSdkInitialized(AppLovinSdkConfiguration configuration) {
        activity.interstitialAd = new MaxInterstitialAd("YOUR_MAIN_INTERSTITIAL_AD_UNIT_ID", activity);
        activity.interstitialAd.setListener(activity);

        // The banner and exit native ad are loaded only here, after the SDK reports it is
        // initialized.
        activity.bannerAd.loadAd();
        activity.exitNativeAdView.loadAd();
        // The exit native ad is loaded once and then kept from refreshing on its own.
        activity.exitNativeAdView.stopAutoRefresh();


        // Get the referral stuff
        String referrer = activity.getSharedPreferences("mmss_pref", Context.MODE_PRIVATE).getString("referral_source", "");
        // The referrer is queried only while nothing is stored under "referral_source". The
        // handler stores a value on success or failure, so once any value is stored this lookup
        // does not run again.
        if (referrer == null || referrer.length() <= 0) {
            InstallReferrerClientImpl referrerClient = new InstallReferrerClientImpl(activity);
            // The handler reads this client through activity.adHelper, so it must be set before
            // any handler call.
            activity.adHelper = referrerClient;
            InstallReferrerHandler handler = new InstallReferrerHandler(activity);
            if (referrerClient.isReady()) {
                MediaSessionCompat.V0("InstallReferrerClient", "Service connection is valid. No need to re-initialize.");
                // Code 0 is the only code the handler acts on. All other codes leave nothing
                // stored, so the lookup is retried on a later start.
                handler.onInstallReferrerSetupFinished(0);
            } else {
                // Any state other than 1 or 3 falls through to a fresh bind.
                int state = referrerClient.clientState;
                // 1: connecting, 3: closed
                if (state == 1) {
                    MediaSessionCompat.W0("InstallReferrerClient",
                            "Client is already in the process of connecting to the service.");
                    handler.onInstallReferrerSetupFinished(3);
                } else if (state == 3) {
                    MediaSessionCompat.W0("InstallReferrerClient",
                            "Client was already closed and can't be reused. Please create another instance.");
                    handler.onInstallReferrerSetupFinished(3);
                } else {
                    // Bind to the Play Store install referrer service
                    MediaSessionCompat.V0("InstallReferrerClient", "Starting install referrer service setup.");
                    Intent intent = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE");
                    // The explicit component means only the Play Store service can answer this
                    // intent.
                    intent.setComponent(new ComponentName("com.android.vending",
                            "com.google.android.finsky.externalreferrer.GetInstallReferrerService"));
                    List<ResolveInfo> services = referrerClient.applicationContext.getPackageManager().queryIntentServices(intent, 0);
                    if (services != null && !services.isEmpty()) {
                        // Only the first matching service is checked. It must belong to the Play
                        // Store package and have a class name.
                        ServiceInfo serviceInfo = services.get(0).serviceInfo;
                        if (serviceInfo != null) {
                            String packageName = serviceInfo.packageName;
                            String name = serviceInfo.name;
                            if ("com.android.vending".equals(packageName) && name != null) {
                                PackageManager packageManager = referrerClient.applicationContext.getPackageManager();
                                boolean compatible;
                                try {
                                    // The Play Store versionCode must be at least 80837300. If the
                                    // package is missing, it counts as incompatible.
                                    compatible = packageManager.getPackageInfo("com.android.vending", 128).versionCode
                                            >= 80837300;
                                } catch (PackageManager.NameNotFoundException e) {
                                    compatible = false;
                                }
                                if (compatible) {
                                    Intent serviceIntent = new Intent(intent);
                                    InstallReferrerClientImpl.InstallReferrerServiceConnection connection =
                                            referrerClient.new InstallReferrerServiceConnection(handler);
                                    // Stored on the client so the handler can unbind it later.
                                    referrerClient.serviceConnection = connection;
                                    boolean bound;
                                    try {
                                        // Flag 1 is Context.BIND_AUTO_CREATE. Binding needs no
                                        // extra permission, but a SecurityException is still
                                        // caught.
                                        bound = referrerClient.applicationContext.bindService(serviceIntent, connection, 1);
                                    } catch (SecurityException e) {
                                        MediaSessionCompat.W0("InstallReferrerClient",
                                                "No permission to connect to service.");
                                        // Every failure branch resets the state to 0 and reports
                                        // one non-zero code.
                                        referrerClient.clientState = 0;
                                        handler.onInstallReferrerSetupFinished(4);
                                        return;
                                    }
                                    if (bound) {
                                        MediaSessionCompat.V0("InstallReferrerClient",
                                                "Service was bonded successfully.");
                                        // On success, the handler is called back later through the
                                        // connection, not from here.
                                        return;
                                    }
                                    MediaSessionCompat.W0("InstallReferrerClient", "Connection to service is blocked.");
                                    referrerClient.clientState = 0;
                                    handler.onInstallReferrerSetupFinished(1);
                                    return;
                                }
                            }
                            MediaSessionCompat.W0("InstallReferrerClient",
                                    "Play Store missing or incompatible. Version 8.3.73 or later required.");
                            referrerClient.clientState = 0;
                            handler.onInstallReferrerSetupFinished(2);
                            return;
                        }
                    }
                    referrerClient.clientState = 0;
                    MediaSessionCompat.V0("InstallReferrerClient", "Install Referrer service unavailable on device.");
                    handler.onInstallReferrerSetupFinished(2);
                }
            }
        } else {
            // A stored value is reported again on every SDK start.
            Log.e("MMSS", "Referrer = " + referrer);
            activity.recordUsage(referrer);
        }

    }
}
