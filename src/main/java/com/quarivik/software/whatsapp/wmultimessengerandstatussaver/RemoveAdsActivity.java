/*
 * Lets the user earn a week without ads by watching rewarded ads. A rewarded ad is loaded on
 * create, reloaded after every hide or display failure, and retried with growing delays after a
 * failed load. The week button shows the ad when it is ready. Each reward raises a counter in
 * mmss_pref, and every third reward pushes free_ads_expiry_date out by one week and resets the
 * counter.
 */
package com.quarivik.software.whatsapp.wmultimessengerandstatussaver;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;

import java.util.concurrent.TimeUnit;

public class RemoveAdsActivity extends AppCompatActivity implements View.OnClickListener, MaxRewardedAdListener {

    public View oneWeekButton;
    public View paidButton;
    public MaxRewardedAd rewardedAd;
    /**
     * Counts consecutive load failures since the last successful load; it sets the retry delay.
     */
    public int retryCount;
    // Runs the load retries; onDestroy drops those still pending.
    public final Handler retryHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remove_ads);

        oneWeekButton = findViewById(R.id.remove_ads_1week);
        oneWeekButton.setOnClickListener(this);

        paidButton = findViewById(R.id.remove_ads_paid);
        // The paid option stays hidden, and its click case does nothing.
        paidButton.setVisibility(View.GONE);

        rewardedAd = MaxRewardedAd.getInstance("YOUR_REWARDED_AD_UNIT_ID", this );
        rewardedAd.setListener(this);

        rewardedAd.loadAd();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes pending retry posts so that no load starts after the activity is destroyed.
        retryHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.remove_ads_1week:
                if (rewardedAd.isReady()) {
                    rewardedAd.showAd();
                } else {
                    Toast.makeText(this, getString(R.string.ads_still_loading),
                                   Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.remove_ads_paid:
                break;
            default:
                // Reached by any other view that uses this listener; only the week button is
                // registered in onCreate.
                Toast.makeText(this, "Invalid Purchase Choice",
                               Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onAdLoaded(final MaxAd maxAd) {
        // Reset retry attempt
        retryCount = 0;
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error) {
        // Rewarded ad failed to load
        // Retry with exponential backoff, capped at 64 seconds.
        retryCount++;
        // The delay is 2 to the power min(6, retryCount) seconds: 2s after the first failure, 4s
        // after the second, 8s after the third, and 64s from the sixth failure on.
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow( 2, Math.min( 6, retryCount ) ) );

        retryHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                rewardedAd.loadAd();
            }
        }, delayMillis );
    }

    @Override
    public void onAdDisplayed(final MaxAd ad) {}
    @Override
    public void onAdClicked(final MaxAd ad) {}

    @Override
    public void onAdHidden(final MaxAd ad)
    {
        // Rewarded ad is hidden. Pre-load the next ad
        rewardedAd.loadAd();
    }

    @Override
    public void onAdDisplayFailed(final MaxAd ad, final MaxError error)
    {
        // Rewarded ad failed to display. Load the next ad
        rewardedAd.loadAd();
    }

    @Override public void onRewardedVideoStarted(final MaxAd ad) {}
    @Override public void onRewardedVideoCompleted(final MaxAd ad) {}

    /**
     * The counter after this reward is the stored value plus one. Example: a stored 0 or 1 gives 1
     * or 2, which is saved with a progress toast. A stored 2 gives 3, which grants a week and
     * writes 0 back, so every third reward earns one week.
     */
    @Override
    public void onUserRewarded(final MaxAd ad, final MaxReward reward) {
        // Get the number of times this ad has been watched
        int num_videos_watched = getSharedPreferences("mmss_pref",
                                                      Context.MODE_PRIVATE).getInt("num_videos_watched",
                                                                                   0) + 1;
        if (num_videos_watched < 3) {
            // Get the number of times ad has been watched from shared preferences
            num_videos_watched = getSharedPreferences("mmss_pref",
                                                      Context.MODE_PRIVATE).getInt("num_videos_watched",
                                                                                   0) + 1;

            // Store the number of times ad has been watched in shared preferences
            SharedPreferences.Editor editor = getSharedPreferences("mmss_pref",
                                                                   Context.MODE_PRIVATE).edit();
            editor.putInt("num_videos_watched", num_videos_watched);
            editor.commit();

            // Show toast indicating how many ads the user has seen
            Toast.makeText(this, getString(R.string.num_ads_seen) + num_videos_watched,
                           Toast.LENGTH_LONG).show();
        } else {
            // Update the stored expiry date for ads: extend by one week
            SharedPreferences.Editor editor = getSharedPreferences("mmss_pref",
                                                                   Context.MODE_PRIVATE).edit();
            long ads_expiry_date = getSharedPreferences("mmss_pref",
                                                        Context.MODE_PRIVATE).getLong("free_ads_expiry_date", 0);
            // Expiry is kept in epoch seconds, and 604800 is the number of seconds in seven days.
            long today = (System.currentTimeMillis() / 1000L);
            // An unset (0) or past expiry starts the week from now. An expiry still in the future
            // is extended, so weeks stack.
            if ((ads_expiry_date != 0) && (ads_expiry_date >= today))
                editor.putLong("free_ads_expiry_date", ads_expiry_date + 604800L);
            else
                editor.putLong("free_ads_expiry_date", today + 604800L);
            editor.commit();

            // Reset the user's video count in shared preferences
            editor = getSharedPreferences("mmss_pref",
                                                                   Context.MODE_PRIVATE).edit();
            editor.putInt("num_videos_watched", 0);
            editor.commit();

            // Show toast indicating the success
            Toast.makeText(this, getString(R.string.free_ads_success), Toast.LENGTH_LONG).show();
        }
    }
}
