/*
 * Drives the home screen, MainActivity, in Robolectric: it starts as the launcher starts it, then
 * its buttons, rate link, exit dialog on back and options menu are used and the intents they start
 * are checked. JUnit makes a new instance per test, so the field initializers give each test a
 * freshly set-up activity. clickAndGetStarted pairs a click with taking the next started intent,
 * so intents are checked in the order they were started.
 */
package com.quarivik.software.whatsapp.wmultimessengerandstatussaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;


import com.quarivik.software.whatsapp.wmultimessengerandstatussaver.multimessenger.MyWebViewActivity;
import com.quarivik.software.whatsapp.wmultimessengerandstatussaver.multimessenger.OnboardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /** Also the README's start command: the launcher activity, as the launcher starts it. */
    @Test
    public void startsFromLauncher() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the package manager, so the test follows whatever activity
        // the manifest marks as launcher; asSubclass throws if that class is not a MainActivity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<?> launcher = Class.forName(launch.getComponent().getClassName());
        MainActivity home = (MainActivity) Robolectric.buildActivity(launcher.asSubclass(MainActivity.class), launch)
                .setup().get();

        StringBuilder screen = new StringBuilder();
        // Each of the four buttons must be visible; their texts are gathered into the printed
        // one-line summary.
        for (int id : new int[]{R.id.status_saver_btn, R.id.multi_messenger_btn, R.id.rate_btn, R.id.remove_ads_btn}) {
            Button button = home.findViewById(id);
            assertEquals(View.VISIBLE, button.getVisibility());
            screen.append(" [").append(button.getText()).append(']');
        }
        assertEquals("Ad", ((TextView) home.bannerAd).getText().toString());
        assertEquals("Ad", ((TextView) home.exitNativeAdView).getText().toString());
        // The interstitial exists because no free_ads_expiry_date is stored, so ads are not
        // removed.
        assertNotNull(home.interstitialAd);
        System.out.println(home.getTitle() + " started:" + screen + ", banner ad loaded");
    }

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * setup runs create, start and resume, so the views and click listeners exist before any test
     * touches them.
     */
    final MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

    Intent clickAndGetStarted(View button) {
        button.performClick();
        // Returns the oldest intent not yet taken, or null when the click started nothing.
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void buttonsOpenTheirScreens() {
        assertEquals(UnsavedStatusesActivity.class.getName(),
                clickAndGetStarted(home.statusSaverButton).getComponent().getClassName());
        assertEquals(RemoveAdsActivity.class.getName(),
                clickAndGetStarted(home.removeAdsButton).getComponent().getClassName());

        Intent messenger = clickAndGetStarted(home.multiMessengerButton);
        assertEquals(OnboardingActivity.class.getName(), messenger.getComponent().getClassName());
        // Both paths to the messenger carry the same SOURCE extra.
        assertEquals("MainActivity", messenger.getStringExtra("SOURCE"));

        // commit writes synchronously, so the very next click already sees has_seen_intro and
        // skips the onboarding screen.
        app.getSharedPreferences("mmss_pref", Context.MODE_PRIVATE).edit().putBoolean("has_seen_intro", true).commit();
        messenger = clickAndGetStarted(home.multiMessengerButton);
        assertEquals(MyWebViewActivity.class.getName(), messenger.getComponent().getClassName());
        assertEquals("MainActivity", messenger.getStringExtra("SOURCE"));
    }

    @Test
    public void rateOpensStoreLinkOrWebLinkWhenNothingHandlesIt() {
        String webLink = "http://play.google.com/store/apps/details?id=" + app.getPackageName();
        // With activity checking on, starting an intent that nothing resolves throws; as only the
        // web link has a handler, the store link fails and the web link is started instead.
        shadowOf(app).checkActivities(true);
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(webLink)), handler("browser"));

        assertEquals(webLink, clickAndGetStarted(home.rateButton).getDataString());

        String storeLink = "market://details?id=" + app.getPackageName();
        // Once a store handler is registered the store link itself resolves and is the one
        // started.
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(storeLink)), handler("store"));
        assertEquals(storeLink, clickAndGetStarted(home.rateButton).getDataString());
    }

    /**
     * Builds the smallest ResolveInfo the package manager accepts, with the package set on both
     * activity and application info; for "browser" the activity name is "browser.Main".
     */
    public static ResolveInfo handler(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        return info;
    }

    @Test
    public void backShowsExitDialogWhoseButtonsHideItOrFinish() {
        // Back shows the dialog rather than finishing.
        home.onBackPressed();
        assertEquals(View.VISIBLE, home.exitDialog.getVisibility());
        assertFalse(home.isFinishing());

        home.exitNegativeButton.performClick();
        assertEquals(View.GONE, home.exitDialog.getVisibility());
        assertFalse(home.isFinishing());

        // Back is pressed again because the negative button hid the dialog.
        home.onBackPressed();
        home.exitPositiveButton.performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void menuOpensPrivacyPolicyAndConsumesInviteCode() {
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(home).clickMenuItem(R.id.privacy_policy));
        Intent policy = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("http://privacy.example/policy", policy.getDataString());

        assertTrue(shadowOf(home).clickMenuItem(R.id.invite_code));
        // The invite code item is handled but starts no activity.
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
