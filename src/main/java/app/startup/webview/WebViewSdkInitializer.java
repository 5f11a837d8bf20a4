/*
 * Once the AppLovin SDK reports that it is initialized, creates the web view screen's interstitial
 * ad with the activity as its listener. It then starts loading both the interstitial and the
 * activity's banner view.
 */
package app.startup.webview;

import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.quarivik.software.whatsapp.wmultimessengerandstatussaver.multimessenger.MyWebViewActivity;

public class WebViewSdkInitializer implements AppLovinSdk.SdkInitializationListener {

    public final MyWebViewActivity activity;

    public WebViewSdkInitializer(MyWebViewActivity myWebViewActivity) {
        this.activity = myWebViewActivity;
    }

    @Override
    public void onSdkInitialized(AppLovinSdkConfiguration configuration) {
        activity.interstitialAd = new MaxInterstitialAd("YOUR_WEBVIEW_INTERSTITIAL_AD_UNIT_ID", activity);
        // The listener is set before loadAd so that the activity receives the load callbacks.
        activity.interstitialAd.setListener(activity);
        activity.interstitialAd.loadAd();


        activity.adView.loadAd();
    }
}
