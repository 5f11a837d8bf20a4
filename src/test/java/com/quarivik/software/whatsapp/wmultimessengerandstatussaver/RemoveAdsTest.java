/*
 * Tests RemoveAdsActivity, where three watched rewarded ads add a week without ads, and checks
 * that the home, status and web screens hide their banners and create no interstitial while the
 * stored expiry lies ahead. Rewarded ad loads finish only when the main looper is idled, so taps
 * are made after idling. Times are compared in epoch seconds, the unit the expiry is stored in.
 */
package com.quarivik.software.whatsapp.wmultimessengerandstatussaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.quarivik.software.whatsapp.wmultimessengerandstatussaver.multimessenger.MyWebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Ad removal by rewarded ads and the ad-free screens. */
@RunWith(RobolectricTestRunner.class)
public class RemoveAdsTest {

    /**
     * Seconds in seven days: 7 × 24 × 3600 = 604800.
     */
    static final long WEEK = 604800L;

    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("mmss_pref", Context.MODE_PRIVATE);

    static long nowSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    RemoveAdsActivity startScreen() {
        return Robolectric.buildActivity(RemoveAdsActivity.class).setup().get();
    }

    /** Lets the rewarded ad's load complete, then taps "1 week". */
    static void tapOneWeekOnceLoaded(RemoveAdsActivity screen) {
        // Without idling first, the tap would find no ready ad and only toast that ads are still
        // loading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.oneWeekButton.performClick();
    }

    @Test
    public void threeWatchedAdsRemoveAdsForAWeek() {
        RemoveAdsActivity screen = startScreen();
        // The paid option stays hidden.
        assertEquals(View.GONE, screen.paidButton.getVisibility());

        tapOneWeekOnceLoaded(screen);
        assertEquals("Ads watched: 1", ShadowToast.getTextOfLatestToast());
        tapOneWeekOnceLoaded(screen);
        // The toast is the num_ads_seen string followed by the count, the string the first toast
        // spells out.
        assertEquals(app.getString(R.string.num_ads_seen) + 2, ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("free_ads_expiry_date"));

        // The expiry is taken from the clock during the tap, so it is bounded by readings before
        // and after: between before + WEEK and now + WEEK.
        long before = nowSeconds();
        tapOneWeekOnceLoaded(screen);
        long expiry = prefs.getLong("free_ads_expiry_date", 0);
        assertTrue(expiry >= before + WEEK && expiry <= nowSeconds() + WEEK);
        // The counter is reset, so the next week needs three more ads.
        assertEquals(0, prefs.getInt("num_videos_watched", -1));
        assertEquals(app.getString(R.string.free_ads_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnexpiredWeekIsExtendedFromItsEndAnExpiredOneFromNow() {
        long end = nowSeconds() + 1000;
        // Two ads already counted make one tap the third; an unexpired end of now + 1000 must
        // become exactly now + 1000 + 604800.
        prefs.edit().putLong("free_ads_expiry_date", end).putInt("num_videos_watched", 2).commit();
        RemoveAdsActivity screen = startScreen();
        tapOneWeekOnceLoaded(screen);
        assertEquals(end + WEEK, prefs.getLong("free_ads_expiry_date", 0));

        // An end 1000 s in the past is not extended from itself but from the current time.
        prefs.edit().putLong("free_ads_expiry_date", nowSeconds() - 1000).putInt("num_videos_watched", 2).commit();
        long before = nowSeconds();
        tapOneWeekOnceLoaded(screen);
        assertTrue(prefs.getLong("free_ads_expiry_date", 0) >= before + WEEK);
    }

    @Test
    public void tapBeforeAdIsReadySaysStillLoadingAndFailedLoadIsRetriedAfterBackoff() {
        RemoveAdsActivity screen = startScreen();
        // Tapped right after setup, before any load could finish.
        screen.oneWeekButton.performClick();
        assertEquals(app.getString(R.string.ads_still_loading), ShadowToast.getTextOfLatestToast());

        // the first failure is retried after 2 s, a seventh or later one after 64 s; a load takes 1 s
        assertRetriedAfter(screen, 2000);
        // Six earlier failures, so the next one waits the longest backoff of the comment above.
        screen.retryCount = 6;
        assertRetriedAfter(screen, 64000);
    }

    static void assertRetriedAfter(RemoveAdsActivity screen, long delayMillis) {
        // A fresh unloaded instance with the screen as listener, so onAdLoadFailed schedules the
        // retry on it.
        screen.rewardedAd = MaxRewardedAd.getInstance("not loaded yet", screen);
        screen.rewardedAd.setListener(screen);
        screen.onAdLoadFailed("not loaded yet", new MaxError());
        // One millisecond short of backoff plus load time the ad is not ready; one more
        // millisecond makes it ready and the retry count is back at 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delayMillis + 1000 - 1));
        assertFalse(screen.rewardedAd.isReady());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(screen.rewardedAd.isReady());
        assertEquals(0, screen.retryCount);
    }

    @Test
    public void whileAdFreeEveryScreenHidesItsBannerAndStartsNoAdSdk() {
        // The permission is granted so the status screen starts without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Ad-free for another 60 s.
        prefs.edit().putLong("free_ads_expiry_date", nowSeconds() + 60).commit();

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, home.bannerAd.getVisibility());
        assertNull(home.interstitialAd);
        UnsavedStatusesActivity statuses = Robolectric.buildActivity(UnsavedStatusesActivity.class).setup().get();
        assertEquals(View.GONE, statuses.adView.getVisibility());
        assertNull(statuses.interstitialAd);
        MyWebViewActivity web = Robolectric.buildActivity(MyWebViewActivity.class).setup().get();
        assertEquals(View.GONE, web.adView.getVisibility());
        assertNull(web.interstitialAd);

        // One second in the past already counts as expired, since the expiry must be later than
        // now.
        prefs.edit().putLong("free_ads_expiry_date", nowSeconds() - 1).commit();
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, home.bannerAd.getVisibility());
    }
}
