package app.startup;

import android.content.Context;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.quarivik.software.whatsapp.wmultimessengerandstatussaver.MainActivity;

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
            InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(activity).build();
            // The handler reads this client through activity.referrerClient, so it must be set before
            // any handler call.
            activity.referrerClient = referrerClient;
            InstallReferrerHandler handler = new InstallReferrerHandler(activity);
            // The client binds to the Play Store install referrer service and calls the handler
            // back. Code 0 is the only code the handler acts on. All other codes leave nothing
            // stored, so the lookup is retried on a later start.
            referrerClient.startConnection(handler);
        } else {
            // A stored value is reported again on every SDK start.
            Log.e("MMSS", "Referrer = " + referrer);
            activity.recordUsage(referrer);
        }

    }
}
