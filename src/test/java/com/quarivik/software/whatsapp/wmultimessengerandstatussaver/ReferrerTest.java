/*
 * Tests how MainActivity reads the install referrer from the store app's referrer service, stores
 * it as referral_source, counts days of use and sends offers requests. The store package and its
 * referrer service are faked in the shadow package manager. A JVM-wide ProxySelector set before
 * each test records the URLs the app's HTTP connections ask a proxy for, so awaitRequest can poll
 * for a request made on another thread; the earlier selector is restored after each test.
 */
package com.quarivik.software.whatsapp.wmultimessengerandstatussaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;

import com.applovin.mediation.ads.MaxInterstitialAd;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Install referrer and usage tracking with offers requests. */
@RunWith(RobolectricTestRunner.class)
public class ReferrerTest {

    /**
     * Package name of the store app, used for both the fake package and the service component.
     */
    static final String PLAY = "com.android.vending";

    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("mmss_pref", Context.MODE_PRIVATE);
    /** What the app's HTTP requests ask for; each is then refused on this machine. */
    final List<String> requested = new CopyOnWriteArrayList<>();
    /**
     * The default selector is global to the JVM, so it is kept here and put back after each test;
     * leaving the recorder in place would affect later tests.
     */
    ProxySelector systemProxySelector;

    @Before
    public void recordRequests() {
        systemProxySelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // select runs for each connection attempt, so every requested URI is recorded
                // before the connection is routed.
                requested.add(uri.toString());
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    @After
    public void restoreProxySelector() {
        ProxySelector.setDefault(systemProxySelector);
    }

    void awaitRequest(String url) throws InterruptedException {
        // Polls at most 100 times at 50 ms, about 5 seconds in all; the copy-on-write list lets
        // this thread read while the request thread adds.
        for (int i = 0; i < 100 && !requested.contains(url); i++) {
            Thread.sleep(50);
        }
        // On failure the message lists every URL that was seen.
        assertTrue(requested + " lacks " + url, requested.contains(url));
    }

    /** Play, at the version the install referrer needs, with its referrer service answering. */
    void installPlayReferrerService(IGetInstallReferrerService.Stub referrerService) {
        PackageInfo play = new PackageInfo();
        play.packageName = PLAY;
        play.versionCode = 80837300;
        // The package must exist, the service must be registered with the bind action's filter so
        // that action resolves to it, and the stub is returned as the binder when the app binds to
        // that component.
        shadowOf(app.getPackageManager()).installPackage(play);
        ComponentName service = new ComponentName(PLAY, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf(app).setComponentNameAndServiceForBindService(service, referrerService);
    }

    @Test
    public void referrerIsReadFromPlayServiceStoredAndReported() throws Exception {
        installPlayReferrerService(new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                // The service's answer carries the referrer string and the click and install times
                // in seconds.
                Bundle details = new Bundle();
                details.putString("install_referrer", "utm_source=mmss_mtr");
                details.putLong("referrer_click_timestamp_seconds", 100);
                details.putLong("install_begin_timestamp_seconds", 160);
                return details;
            }
        });

        Robolectric.buildActivity(MainActivity.class).setup();

        // The stored value is "ref=" + referrer + "&click=" + click seconds + "&install=" +
        // install seconds, here ref=utm_source=mmss_mtr&click=100&install=160; this first start
        // also counts day 1.
        assertEquals("ref=utm_source=mmss_mtr&click=100&install=160", prefs.getString("referral_source", null));
        assertEquals(1, prefs.getInt("num_days_used", 0));
        awaitRequest("https://offers.example/custom_offers?oid=mmss1&ref=utm_source=mmss_mtr&click=100&install=160");
    }

    @Test
    public void failedReadIsStoredAsException() {
        installPlayReferrerService(new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) throws RemoteException {
                throw new RemoteException("no referrer");
            }
        });

        Robolectric.buildActivity(MainActivity.class).setup();

        // The exception message is stored percent-encoded, so its space becomes %20.
        assertEquals("exception=no%20referrer", prefs.getString("referral_source", null));
    }

    @Test
    public void withoutPlayServiceNothingIsStored() {
        // No store package is installed, so there is no service to read and neither key is
        // written.
        Robolectric.buildActivity(MainActivity.class).setup();

        assertFalse(prefs.contains("referral_source"));
        assertFalse(prefs.contains("num_days_used"));
    }

    @Test
    public void storedReferrerIsReportedOnEachStart() throws Exception {
        // With a referral already stored the service is not needed; the day count goes from 2 to 3
        // on this start.
        prefs.edit().putString("referral_source", "ref=mmss_mtr").putInt("num_days_used", 2).commit();

        Robolectric.buildActivity(MainActivity.class).setup();

        assertEquals(3, prefs.getInt("num_days_used", 0));
        awaitRequest("https://offers.example/custom_offers?oid=mmss2&ref=mmss_mtr");
    }

    /** requestOffers loads the interstitial first, so a ready interstitial tells that offers were requested. */
    boolean requestsOffers(MainActivity home, int daysUsedBefore, int lastOpenedDay) {
        // Commits the counters, swaps in a fresh interstitial that has not loaded, calls
        // recordUsage directly and idles the main looper 1 s, so isReady is true only if a load
        // was started during this call.
        prefs.edit().putInt("num_days_used", daysUsedBefore).putInt("last_opened_day", lastOpenedDay).commit();
        home.interstitialAd = new MaxInterstitialAd("test", home);
        home.recordUsage("ref=mmss_mtr");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return home.interstitialAd.isReady();
    }

    @Test
    public void usageCountsNewDaysAndRequestsOffersOnDays1To4ButNot2() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Days before → after and whether offers are requested: 0→1 yes, 1→2 no, 2→3 yes, 3→4 yes,
        // 4→5 no; a last_opened_day of 0 always counts as a new day.
        assertTrue(requestsOffers(home, 0, 0));
        assertEquals(1, prefs.getInt("num_days_used", 0));
        assertFalse(requestsOffers(home, 1, 0));
        assertEquals(2, prefs.getInt("num_days_used", 0));
        assertTrue(requestsOffers(home, 2, 0));
        assertTrue(requestsOffers(home, 3, 0));
        assertFalse(requestsOffers(home, 4, 0));
        assertEquals(5, prefs.getInt("num_days_used", 0));

        // the same day again is not counted
        int today = prefs.getInt("last_opened_day", 0);
        // last_opened_day now holds today from the previous call, so the count stays at 2 and no
        // offers are requested.
        assertFalse(requestsOffers(home, 2, today));
        assertEquals(2, prefs.getInt("num_days_used", 0));
    }

    @Test
    public void usageIgnoresOtherSourcesAndStopsOnceBothEventsAreSent() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

        // A referrer other than mmss_mtr leaves the day counter unwritten.
        home.recordUsage("ref=utm_source=other");
        assertFalse(prefs.contains("num_days_used"));

        // With both sent flags set, recordUsage writes nothing even for mmss_mtr.
        prefs.edit().putBoolean("sent_cpe_event", true).putBoolean("sent_cpe_event2", true).commit();
        home.recordUsage("ref=mmss_mtr");
        assertFalse(prefs.contains("num_days_used"));
    }
}
