/*
 * Once the AppLovin SDK reports that it is initialized, creates the unsaved-statuses screen's
 * interstitial ad and starts loading it and the activity's banner view.
 */
package app.startup;

import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.quarivik.software.whatsapp.wmultimessengerandstatussaver.UnsavedStatusesActivity;

public class UnsavedSdkInitializer implements AppLovinSdk.SdkInitializationListener {

    public final UnsavedStatusesActivity activity;

    public UnsavedSdkInitializer(UnsavedStatusesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSdkInitialized(AppLovinSdkConfiguration configuration) {
        activity.interstitialAd = new MaxInterstitialAd("YOUR_UNSAVED_INTERSTITIAL_AD_UNIT_ID", activity);
        // The listener is set before loadAd so that the load callbacks reach the activity.
        activity.interstitialAd.setListener(activity);
        activity.interstitialAd.loadAd();

        activity.adView.loadAd();
    }
}
