/*
 * Runs the home screen. Four buttons open the status saver, the multi-messenger, the store listing
 * and the remove-ads screen, and the multi-messenger button shows onboarding first until a stored
 * flag says the intro was seen. A back press opens an exit dialog in the layout instead of
 * leaving. On create the activity starts analytics and, unless AdUtils reports the user as
 * ad-free, initializes the ad SDK; for ad-free users it hides the banner instead. recordUsage
 * counts distinct days of use in the shared mmss_pref preferences for referral sources tagged
 * mmss_mtr, and on chosen days it calls requestOffers, which loads the interstitial and sends one
 * GET to an offers endpoint.
 */
package com.quarivik.software.whatsapp.wmultimessengerandstatussaver;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinMediationProvider;
import com.applovin.sdk.AppLovinSdk;
import com.quarivik.software.whatsapp.wmultimessengerandstatussaver.multimessenger.MyWebViewActivity;
import com.quarivik.software.whatsapp.wmultimessengerandstatussaver.multimessenger.OnboardingActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.ads.AdUtils;
import app.startup.MainSdkInitializer;

import java.util.Date;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, MaxAdListener {

    public View statusSaverButton;
    public View multiMessengerButton;
    public View rateButton;
    public View removeAdsButton;
    public View exitDialog;
    public View exitPositiveButton;
    public View exitNegativeButton;
    public MaxInterstitialAd interstitialAd;
    public MaxAdView bannerAd;
    public MaxAdView exitNativeAdView;
    public InstallReferrerClient referrerClient;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the result for request code 123123 triggers an interstitial, and only when one has
        // finished loading.
        if (requestCode == 123123) {
            if (interstitialAd.isReady()) {
                interstitialAd.showAd();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not finish the activity; the only way to finish it from here is the dialog's
        // positive button.
        exitDialog.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.status_saver_btn:
                intent = new Intent(this, UnsavedStatusesActivity.class);
                startActivity(intent);
                break;
            case R.id.multi_messenger_btn:
                // has_seen_intro in mmss_pref picks the screen: false or absent opens
                // OnboardingActivity, true opens MyWebViewActivity. Either way the intent gets the
                // SOURCE extra set to MainActivity.
                SharedPreferences pref = getSharedPreferences("mmss_pref", Context.MODE_PRIVATE);
                if (pref.getBoolean("has_seen_intro", false)) {
                    intent = new Intent(this, MyWebViewActivity.class);
                } else {
                    intent = new Intent(this, OnboardingActivity.class);
                }
                intent.putExtra("SOURCE", "MainActivity");
                startActivity(intent);
                break;
            case R.id.rate_btn:
                // Tries the store app's market scheme first. If no activity handles it, the catch
                // opens the same listing over the web.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // These flags keep the store out of this task's back stack and open it as a
                // separate document task.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                                             Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
                break;
            case R.id.remove_ads_btn:
                intent = new Intent(this, RemoveAdsActivity.class);
                startActivity(intent);
                break;
            case R.id.exit_dialog_positive_btn:
                exitDialog.setVisibility(View.GONE);
                finish();
                break;
            case R.id.exit_dialog_negative_btn:
                exitDialog.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        statusSaverButton = findViewById(R.id.status_saver_btn);
        multiMessengerButton = findViewById(R.id.multi_messenger_btn);
        rateButton = findViewById(R.id.rate_btn);
        removeAdsButton = findViewById(R.id.remove_ads_btn);
        bannerAd = findViewById(R.id.maxAdView);
        exitDialog = findViewById(R.id.exit_dialog);
        exitPositiveButton = findViewById(R.id.exit_dialog_positive_btn);
        exitNegativeButton = findViewById(R.id.exit_dialog_negative_btn);
        exitNativeAdView = findViewById(R.id.exit_dialog_maxNativeAdView);

        statusSaverButton.setOnClickListener(this);
        multiMessengerButton.setOnClickListener(this);
        rateButton.setOnClickListener(this);
        removeAdsButton.setOnClickListener(this);
        exitPositiveButton.setOnClickListener(this);
        exitNegativeButton.setOnClickListener(this);

        // Getting the instance starts analytics collection for the app; the returned object is not
        // kept.
        FirebaseAnalytics.getInstance(this);

        // Ad-free users get no banner and no SDK initialization, and stopAutoRefresh halts the
        // hidden banner's refresh cycle.
        if (AdUtils.isAdFree(this)) {
            bannerAd.setVisibility(View.GONE);
            bannerAd.stopAutoRefresh();
        } else {
            // The MAX mediation provider is set before initializeSdk runs, and MainSdkInitializer
            // receives the completion callback.
            AppLovinSdk.getInstance(this).setMediationProvider(AppLovinMediationProvider.MAX);
            AppLovinSdk.initializeSdk(this, new MainSdkInitializer(this));
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.privacy_policy:
                Uri uri = Uri.parse("http://privacy.example/policy");
                Intent goToPrivacy = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(goToPrivacy);
                return true;
            // Consumed without any action.
            case R.id.invite_code:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Counts the days on which this method runs, not the launches: num_days_used grows by at most
     * one per calendar day, and last_opened_day guards against counting the same day twice.
     */
    public void recordUsage(String referralSource) {
        // Null, empty and untagged sources return before any preference is read or written.
        if (referralSource == null || referralSource.length() == 0) {
            return;
        }

        // Only referral sources containing "mmss_mtr" are tracked
        if (!referralSource.contains("mmss_mtr"))
            return;

        // Retrieve variables stored in shared preferences
        int days_used = getSharedPreferences("mmss_pref", Context.MODE_PRIVATE).getInt("num_days_used",
                                                                                           0);
        boolean sent_cpe_event = getSharedPreferences("mmss_pref", Context.MODE_PRIVATE).getBoolean("sent_cpe_event",
                                                                                                                false);
        boolean sent_cpe2_event = getSharedPreferences("mmss_pref", Context.MODE_PRIVATE).getBoolean("sent_cpe_event2",
                                                                                                                 false);

        // Tracking stops entirely once both sent flags are stored as true.
        if ((sent_cpe_event == true) && (sent_cpe2_event == true)) {
            return;
        }

        int last_opened_day = getSharedPreferences("mmss_pref", Context.MODE_PRIVATE).getInt("last_opened_day",
                                                                                                  0);
        // yyyyMMdd read as an integer keeps calendar order, so a later day always compares
        // greater. The first call sees the default 0 and counts as a new day.
        int today = Integer.parseInt(DateFormat.format("yyyyMMdd", new Date()).toString());

        // Check if we want to mark the current log as a new usage
        if (today > last_opened_day) {
            // Example: a stored count of 2 with a stamp from an earlier day becomes 3 here, which
            // later selects the mmss2 offer. A second call on the same day leaves the count at 3.
            days_used++;

            // Each commit writes synchronously, and the counter is stored before the day stamp.
            SharedPreferences.Editor editor = getSharedPreferences("mmss_pref", Context.MODE_PRIVATE).edit();
            editor.putInt("num_days_used", days_used);
            editor.commit();

            editor = getSharedPreferences("mmss_pref", Context.MODE_PRIVATE).edit();
            editor.putInt("last_opened_day", today);
            editor.commit();
        }

        // Request offers on the first day of use and again on the third and fourth days
        if (days_used <= 1) {
            // Runs on every call while the count is 1, including repeat calls on the same day. A
            // count of 2 sends nothing, 3 and 4 send the mmss2 variant, and 5 or more send
            // nothing.
            requestOffers(referralSource, days_used);
        } else if ((days_used >= 3) && (days_used < 5)) {
            requestOffers(referralSource, days_used);
        }
    }

    /**
     * actionId is the day count passed by recordUsage: 3 or more selects the mmss2 offer id, and
     * lower values select mmss1. referralSource is appended unchanged as the rest of the query
     * string.
     */
    public void requestOffers(String referralSource, int actionId) {

        // Starts an interstitial load when an ad object exists, so that a later isReady check can
        // succeed.
        if (interstitialAd != null) {
            interstitialAd.loadAd();
        }

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (interstitialAd != null) {
                    if (interstitialAd.isReady()) {
                        interstitialAd.showAd();
                    }
                }
            }
        };

        Context context = getApplicationContext();

        // Initialize a new RequestQueue instance
        RequestQueue requestQueue = Volley.newRequestQueue(context);

        String offersUrl;

        if (actionId >= 3)
            offersUrl = "https://offers.example/custom_offers" + "?oid=mmss2&" + referralSource;
        else
            offersUrl = "https://offers.example/custom_offers" + "?oid=mmss1&" + referralSource;

        // Request a string response from the provided URL.
        StringRequest offersRequest = new StringRequest(Request.Method.GET, offersUrl,
                                      new Response.Listener<String>() {
                                          @Override
                                          public void onResponse(String response) {
                                              // The response body is ignored; only the completion
                                              // of the request is handled.
                                              requestQueue.stop();
                                          } }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                requestQueue.stop();
            }
        });

        // Add the request to the RequestQueue.
        requestQueue.add(offersRequest);
    }

    /**
     * The interstitial callbacks below take no action in this activity.
     */
    @Override
    public void onAdLoaded(MaxAd ad) { }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) { }

    @Override
    public void onAdDisplayed(MaxAd ad) { }

    @Override
    public void onAdHidden(MaxAd ad) { }

    @Override
    public void onAdClicked(MaxAd ad) { }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) { }

    @Override
    public void onAdRevenuePaid(MaxAd ad) { }
}
