/*
 * Robolectric tests that drive the onboarding, tutorial and web screens on a simulated main
 * looper, then check what each screen starts, stores or shows: intents, preference flags, toasts,
 * dialogs and posted notifications. The helpers idle, fromHome, walkPages and pressBack are shared
 * by the tests, and each screen is built through setup(), so it is already created, started and
 * resumed when a test touches it. Tests call the web screen's WebViewClient, WebChromeClient and
 * script bridge directly and play the part the page would play.
 */
package com.quarivik.software.whatsapp.wmultimessengerandstatussaver.multimessenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.quarivik.software.whatsapp.wmultimessengerandstatussaver.HomeTest.handler;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quarivik.software.whatsapp.wmultimessengerandstatussaver.R;
import com.quarivik.software.whatsapp.wmultimessengerandstatussaver.RemoveAdsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

/** Onboarding, tutorial, the web screen, its page bridge, menu and back. */
@RunWith(RobolectricTestRunner.class)
public class MultiMessengerTest {

    /**
     * The application of the current test run; it is the context for preferences, the package
     * manager and the notification service below.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same private preference file the screens read and write, so tests can seed flags before
     * building a screen and inspect them afterwards.
     */
    final SharedPreferences prefs = app.getSharedPreferences("mmss_pref", Context.MODE_PRIVATE);

    /**
     * Runs every task already due on the main looper without moving the clock; tasks posted with a
     * delay stay pending until idleFor advances time.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the launch intent a screen gets when the home screen opens it: the SOURCE extra set
     * to "MainActivity" is what the screens check to decide where data and back presses go.
     */
    static Intent fromHome(Class<? extends Activity> activity) {
        return new Intent(RuntimeEnvironment.getApplication(), activity).putExtra("SOURCE", "MainActivity");
    }

    /** Taps the button through the six pages; returns the button's labels on the way. */
    static String walkPages(Activity screen) {
        // The pager's navigation button; each click moves one page forward, and on the last page
        // it finishes the flow.
        TextView button = screen.findViewById(R.id.vp_nav_btn);
        StringBuilder labels = new StringBuilder();
        // Each label is read before its click, so six passes collect the labels of pages one to
        // six, and the sixth click is the one pressed on the last page.
        for (int page = 0; page < 6; page++) {
            labels.append(button.getText()).append(' ');
            button.performClick();
            // Lets work posted by the click, such as a page change or a started activity, run
            // before the next label is read.
            idle();
        }
        // The trim removes the space appended after the last label, so six labels give a string
        // like "Next Next Next Next Next Done".
        return labels.toString().trim();
    }

    @Test
    public void onboardingShowsSixPagesThenDoneStoresFlagAndOpensWebScreen() {
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        // The adapter is read straight from the activity's field, so this checks the page count
        // without swiping.
        assertEquals(6, onboarding.pagerAdapter.getCount());
        // The first page's view is built with no parent and no saved state, and the cast holds
        // only if that page's root view is a TextView.
        TextView firstPage = (TextView) onboarding.pagerAdapter.getItem(0).onCreateView(
                onboarding.getLayoutInflater(), null, null);
        assertEquals(onboarding.getString(R.string.onboarding_page_1), firstPage.getText().toString());

        // Five "Next" labels and one "Done" show that the label changes only on the sixth and last
        // page.
        assertEquals("Next Next Next Next Next Done", walkPages(onboarding));

        // The flag defaults to false here, so the assertion passes only if finishing the flow
        // wrote true.
        assertTrue(prefs.getBoolean("has_seen_intro", false));
        assertEquals(MyWebViewActivity.class.getName(),
                shadowOf(onboarding).getNextStartedActivity().getComponent().getClassName());
        assertTrue(onboarding.isFinishing());
    }

    @Test
    public void onboardingSeenForwardsAtOnceWithSource() {
        // commit() writes synchronously, so the flag is in the file before the activity's onCreate
        // reads it.
        prefs.edit().putBoolean("has_seen_intro", true).commit();
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class,
                fromHome(OnboardingActivity.class)).setup().get();

        // With the flag already set, the web screen is started during setup with no page tapped,
        // and the SOURCE extra is passed along unchanged.
        Intent web = shadowOf(onboarding).getNextStartedActivity();
        assertEquals(MyWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("MainActivity", web.getStringExtra("SOURCE"));
        assertTrue(onboarding.isFinishing());
    }

    @Test
    public void tutorialShowsSamePagesAndDoneOnlyClosesIt() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        assertEquals(6, tutorial.pagerAdapter.getCount());

        assertEquals("Next Next Next Next Next Done", walkPages(tutorial));

        assertTrue(tutorial.isFinishing());
        // Unlike onboarding, the tutorial's last button only closes the screen and starts nothing.
        assertNull(shadowOf(tutorial).getNextStartedActivity());
        // contains() rather than getBoolean(), so even a stored false would fail: the tutorial
        // must not touch the onboarding flag.
        assertFalse(prefs.contains("has_seen_intro"));
    }

    @Test
    public void webScreenLoadsMessengerPageAndHandlesPageEvents() {
        MyWebViewActivity web = Robolectric.buildActivity(MyWebViewActivity.class).setup().get();
        ShadowWebView page = shadowOf(web.webView);

        // The loaded address is the fixed page address followed by the device's language code, so
        // the expected value follows the test machine's locale.
        assertEquals("https://web.whatsapp.com/\uD83C\uDF10/" + Locale.getDefault().getLanguage(), page.getLastLoadedUrl());
        // The page is served a desktop user agent; the check looks only for the Windows NT 10.0
        // token.
        assertTrue(web.webView.getSettings().getUserAgentString().contains("Windows NT 10.0"));
        assertTrue(web.webView.getSettings().getJavaScriptEnabled());
        assertTrue(web.webView.getSettings().getDomStorageEnabled());

        assertEquals(View.VISIBLE, web.landingView.getVisibility());
        // Advances the clock two seconds so the delayed task that hides the landing view runs;
        // before that, the view is still visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, web.landingView.getVisibility());

        // Calling the client directly stands in for the page finishing its load, which must hide
        // the loading view.
        page.getWebViewClient().onPageFinished(web.webView, page.getLastLoadedUrl());
        assertEquals(View.GONE, web.jitLoadingView.getVisibility());
        // true tells the WebView not to load the address itself, so other sites are not opened
        // inside the screen.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web.webView, "https://elsewhere.example/"));

        // Empty content disposition and a size of 10 bytes; any download attempt only shows the
        // "no file download" toast.
        page.getDownloadListener().onDownloadStart("https://x.example/f.zip", "agent", "", "application/zip", 10);
        assertEquals(web.getString(R.string.no_file_download), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Records how the screen answered a camera and microphone request: granted stays null until
     * grant is called, and denied stays false until deny is called.
     */
    static class AskedPermission extends PermissionRequest {
        final String[] asked = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        String[] granted;
        boolean denied;

        @Override
        public Uri getOrigin() {
            return Uri.parse("https://web.whatsapp.com");
        }

        @Override
        public String[] getResources() {
            return asked;
        }

        @Override
        public void grant(String[] resources) {
            granted = resources;
        }

        @Override
        public void deny() {
            denied = true;
        }
    }

    @Test
    public void pagePermissionRequestAsksAllowOrDeny() {
        MyWebViewActivity web = Robolectric.buildActivity(MyWebViewActivity.class).setup().get();

        AskedPermission allowed = new AskedPermission();
        shadowOf(web.webView).getWebChromeClient().onPermissionRequest(allowed);
        // The request opens an allow or deny dialog instead of answering at once, so the test
        // answers it through the dialog's buttons.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Deny", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Allowing grants exactly the resources the page asked for, in the same order.
        assertArrayEquals(allowed.asked, allowed.granted);

        AskedPermission refused = new AskedPermission();
        shadowOf(web.webView).getWebChromeClient().onPermissionRequest(refused);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(refused.denied);
        // Denying must not also grant: granted stays at its initial null.
        assertNull(refused.granted);
    }

    /**
     * called tells a callback that got null apart from one that was never called, which matters
     * for the cancel case below.
     */
    static class PageCallback implements ValueCallback<Uri[]> {
        Uri[] value;
        boolean called;

        @Override
        public void onReceiveValue(Uri[] value) {
            this.value = value;
            called = true;
        }
    }

    @Test
    public void fileChooserReturnsPickedFileOrCameraPhotoAndCancelGivesNull() {
        // Creates the public pictures folder so the screen can make the camera's output file
        // there.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Registering one camera handler is what puts exactly one camera intent into the chooser's
        // initial intents, checked below.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(camera, handler("camera"));
        MyWebViewActivity web = Robolectric.buildActivity(MyWebViewActivity.class).setup().get();
        WebView view = web.webView;

        PageCallback picked = new PageCallback();
        // Returning true means the screen has taken the callback and must answer it later through
        // onActivityResult.
        assertTrue(shadowOf(view).getWebChromeClient().onShowFileChooser(view, picked, null));
        Intent chooser = shadowOf(web).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertEquals(1, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        // Request code 1 with a data URI: the picked file's URI is passed to the page as a
        // one-element array.
        web.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/7")));
        assertArrayEquals(new Uri[]{Uri.parse("content://files/7")}, picked.value);

        PageCallback photo = new PageCallback();
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, photo, null);
        // An OK result with no data intent means the camera was used, so the callback gets the
        // file path the screen prepared before the chooser opened.
        web.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(Uri.parse(web.cameraImagePath), photo.value[0]);
        assertTrue(web.cameraImagePath.startsWith("file:") && web.cameraImagePath.endsWith(".jpg"));

        PageCallback cancelled = new PageCallback();
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, cancelled, null);
        // Cancelling still answers the callback, with null, so the page does not wait on a chooser
        // that is gone.
        web.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.called);
        assertNull(cancelled.value);
    }

    @Test
    public void pageBridgeNotifiesOnlyWhilePausedAndOpensTutorial() {
        ActivityController<MyWebViewActivity> controller = Robolectric.buildActivity(MyWebViewActivity.class).setup();
        MyWebViewActivity web = controller.get();
        // The bridge is looked up by the name it is exposed to page scripts under, "AndroidApp".
        MyWebViewActivity.JsBridge bridge = (MyWebViewActivity.JsBridge) shadowOf(web.webView).getJavascriptInterface("AndroidApp");
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();

        // The flag is static, so it outlives activity instances and is reset here before the
        // bridge call sets it.
        MyWebViewActivity.notifiedByWhatsApp = false;
        bridge.wa_notify();
        assertTrue(MyWebViewActivity.notifiedByWhatsApp);

        bridge.naon("Ann", "hi");
        // The screen is in the foreground after setup, so a message posts no notification.
        assertTrue(posted.isEmpty());

        // Only once the screen is paused do messages become notifications.
        controller.resume().pause();
        bridge.naon("Bob", "hello");
        // The list is fetched again after each message because the earlier result is not relied on
        // to reflect later posts.
        posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Bob", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hello", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MyWebViewActivity.class.getName(),
                shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());

        // A second message while paused does not add a notification: the count stays one, the
        // title switches to the app's summary title and the text joins "sender: text" lines with a
        // newline, giving "Bob: hello\nCy: yo".
        bridge.naon("Cy", "yo");
        posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(web.getString(R.string.notif_title), posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Bob: hello\nCy: yo", posted.get(0).extras.getString(Notification.EXTRA_TEXT));

        // The page can open the tutorial screen through the bridge as well as through the menu.
        bridge.tuto();
        assertEquals(TutorialActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuOpensTutorialPolicyVideoAndNoAds() {
        MyWebViewActivity web = Robolectric.buildActivity(MyWebViewActivity.class).setup().get();

        assertTrue(shadowOf(web).clickMenuItem(R.id.tutorial));
        assertEquals(TutorialActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(web).clickMenuItem(R.id.privacy_policy));
        // The policy item opens the policy address as an intent's data, to be shown outside the
        // app.
        assertEquals("http://policy.example/privacy", shadowOf(web).getNextStartedActivity().getDataString());
        assertTrue(shadowOf(web).clickMenuItem(R.id.no_ads));
        assertEquals(RemoveAdsActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());

        // From here a started activity must resolve to a registered handler, so which address the
        // video item uses depends on the handlers registered next.
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=EXAMPLEVID1")), handler("browser"));
        // With only a browser handler for the web address, the video item opens that address.
        assertTrue(shadowOf(web).clickMenuItem(R.id.tutorial_video));
        assertEquals("http://www.youtube.com/watch?v=EXAMPLEVID1", shadowOf(web).getNextStartedActivity().getDataString());
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:EXAMPLEVID1")), handler("video"));
        // Once an app handler for the video scheme is also registered, the item prefers the scheme
        // URI over the web address.
        assertTrue(shadowOf(web).clickMenuItem(R.id.tutorial_video));
        assertEquals("vnd.youtube:EXAMPLEVID1", shadowOf(web).getNextStartedActivity().getDataString());
    }

    static boolean pressBack(Activity screen) {
        // Sends only the key-down event, as the screen handles back in onKeyDown and returns
        // whether it used the key.
        return screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backGoesBackFromHomeElseShowsReadyAdOrHomeScreenAlsoWithAdsRemoved() {
        MyWebViewActivity web = Robolectric.buildActivity(MyWebViewActivity.class, fromHome(MyWebViewActivity.class))
                .setup().get();
        // Opened from home, back simply finishes the screen.
        assertTrue(pressBack(web));
        assertTrue(web.isFinishing());

        web = Robolectric.buildActivity(MyWebViewActivity.class).setup().get();
        assertTrue(pressBack(web));
        // Opened any other way with no ad loaded yet, back sends the user to the launcher's home
        // screen and keeps this screen alive.
        assertTrue(shadowOf(web).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(web.isFinishing());

        // once the interstitial has loaded, back shows it; right after it, the home screen
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After a one-second idle the interstitial load has finished (MaxInterstitialAd completes
        // a load after one second on the main looper), so back shows the ad and starts nothing.
        assertTrue(pressBack(web));
        assertNull(shadowOf(web).getNextStartedActivity());
        // Showing the ad used it up, so the next back press goes home again.
        assertTrue(pressBack(web));
        assertTrue(shadowOf(web).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // The expiry is stored in seconds since the epoch; here it is 60 seconds ahead, so ad
        // removal is in force when the new screen reads it.
        prefs.edit().putLong("free_ads_expiry_date", System.currentTimeMillis() / 1000L + 60).commit();
        web = Robolectric.buildActivity(MyWebViewActivity.class).setup().get();
        assertTrue(pressBack(web));
        assertTrue(shadowOf(web).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }
}
