/*
 * Hosts a web page in a configured CustomWebView, with a timed landing screen over it. The page
 * talks back through JsBridge. Its message events are gathered into pendingMessage and shown as
 * system notifications only while the activity is paused. onPause and onResume flip isPaused and
 * clear the buffer under the bridge's lock. onActivityResult answers file-chooser callbacks by API
 * level. Unless the app is ad-free, the ad SDK is initialized, a banner runs and an interstitial
 * is reloaded after each show or failure. The back key either goes back normally or shows that
 * interstitial, falling back to the home screen.
 */
package com.quarivik.software.whatsapp.wmultimessengerandstatussaver.multimessenger;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinMediationProvider;
import com.applovin.sdk.AppLovinSdk;
import com.quarivik.software.whatsapp.wmultimessengerandstatussaver.R;
import com.quarivik.software.whatsapp.wmultimessengerandstatussaver.RemoveAdsActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import androidx.appcompat.app.AppCompatActivity;

import app.startup.webview.DownloadStartListener;
import app.startup.webview.FileChooserChromeClient;
import app.startup.webview.MyWebViewClient;
import app.startup.webview.WebViewSdkInitializer;

import app.shared.core.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MyWebViewActivity extends AppCompatActivity implements MaxAdListener {
  public CustomWebView webView;
  /**
   * Static, so it is shared by every instance and outlives this one; wa_notify sets it without the
   * bridge lock.
   */
  public static boolean notifiedByWhatsApp = false;
  /**
   * Holds lines of the form "title: message" joined by newlines; naon appends, onResume empties
   * it.
   */
  public String pendingMessage = "";
  public boolean isPaused = false;

  public View landingView;
  public View progressIndicator;
  public View progressIndicator2;
  public TextView progressText;
  public View jitLoadingView;

  /**
   * Set once in onCreate from AppUtils.isAdFree; onResume re-checks the source but does not update
   * this field.
   */
  public static boolean adsRemoved = false;

  public MaxAdView adView;
  public MaxInterstitialAd interstitialAd;
  /**
   * Counts consecutive failed interstitial loads; it is reset on a successful load and is the
   * exponent of the retry delay.
   */
  public int adLoadRetryCount;
  // Runs the load retries; onDestroy drops those still pending.
  public final Handler retryHandler = new Handler();

  @Override
  public void onAdLoaded(MaxAd ad) {
    adLoadRetryCount = 0;
  }

  @Override
  public void onAdDisplayed(MaxAd ad) {
  }

  @Override
  public void onAdHidden(MaxAd ad) {
    // Reloading after the ad closes lets a later back press find a ready ad.
    interstitialAd.loadAd();
  }

  @Override
  public void onAdClicked(MaxAd ad) {
  }

  @Override
  public void onAdLoadFailed(String adUnitId, MaxError error) {
    // Interstitial ad failed to load
    // Retry with exponentially growing delays, up to 64 seconds

    adLoadRetryCount++;
    // Worked numbers: the third failure gives 2^3 = 8 s = 8000 ms; from the sixth failure on,
    // min(6, n) caps the delay at 64000 ms.
    long delayMillis = TimeUnit.SECONDS.toMillis( ( long ) Math.pow( 2, Math.min( 6, adLoadRetryCount ) ) );

    // Posting through retryHandler rather than a local handler is what lets onDestroy cancel
    // retries not yet run.
    retryHandler.postDelayed(new Runnable() {

      @Override
      public void run() { interstitialAd.loadAd();}
    }, delayMillis );
  }

  @Override
  public void onAdDisplayFailed(MaxAd ad, MaxError error) {
    interstitialAd.loadAd();
  }

  @Override
  public void onAdRevenuePaid(MaxAd ad) {
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_my_web_view);

    // Only the exact extra "MainActivity" sets fromMainActivity, which switches onKeyDown to
    // the default back instead of the ad or home-screen path.
    String source = getIntent().getStringExtra("SOURCE");
    if (source != null) {
      if (source.equals("MainActivity")) fromMainActivity = true;
    }

    adView = findViewById(R.id.maxAdView);
    landingView = findViewById(R.id.landing);
    progressIndicator = findViewById(R.id.progress_indicator);
    progressIndicator2 = findViewById(R.id.progress_indicator2);
    progressText = findViewById(R.id.progress_text);
    jitLoadingView = findViewById(R.id.jit_loading_view);

    webView = findViewById(R.id.webview);
    // Together with setSaveFormData(false) below, no earlier form entries are kept or offered.
    webView.clearFormData();
    WebSettings webSettings = webView.getSettings();

    // The page is asked for with a desktop Windows browser user agent, not the device's own.
    String userAgentString = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/77.0.3865.75 Safari/537.36";
    webSettings.setUserAgentString(userAgentString);
    webSettings.setSupportZoom(true);
    webSettings.setLoadWithOverviewMode(true);
    webSettings.setUseWideViewPort(true);
    webSettings.setSaveFormData(false);
    webSettings.setJavaScriptEnabled(true);
    webSettings.setDomStorageEnabled(true);
    webSettings.setDatabaseEnabled(true);
    // File and content access stay on, while both file-URL cross-access switches are off; the
    // universal one is set to false twice.
    webSettings.setAllowFileAccess(true);
    webSettings.setAllowUniversalAccessFromFileURLs(false);
    webSettings.setAllowContentAccess(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      webSettings.setMediaPlaybackRequiresUserGesture(false);
    }

    webSettings.setAllowFileAccessFromFileURLs(false);
    webSettings.setAllowUniversalAccessFromFileURLs(false);

    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    webSettings.setLoadsImagesAutomatically(true);

    webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

    // Hardware layers are used from KitKat on; older versions render in software.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
    } else {
      webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
    }

    // Below KitKat the WebView database path is set to the app's own databases folder under
    // /data/data.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
      String databasePath = "/data/data/" + webView.getContext().getPackageName() + "/databases/";
      webView.getSettings().setDatabasePath(databasePath);
    }

    // onActivityResult answers whichever of filePathCallback or fileUploadCallback is set, for
    // request code 1.
    webView.setWebViewClient(new MyWebViewClient(this));
    webView.setDownloadListener(new DownloadStartListener(this));
    webView.setWebChromeClient(new FileChooserChromeClient(this));
    // jsBridge is a field initializer, so it already exists here even though it is declared
    // further down.
    webView.addJavascriptInterface(jsBridge, "AndroidApp");

    // The device language code, such as "en", is added as the last path segment.
    webView.loadUrl("https://web.whatsapp.com/\uD83C\uDF10/" + Locale.getDefault().getLanguage());

    // Both posts start from the same moment: at 1.5 s the first indicator is swapped for the
    // second with the loading text, and at 2 s the landing view and both indicators are hidden.
    Handler handler = new Handler();
    handler.postDelayed(new Runnable() {
      public void run() {
        progressText.setText(getString(R.string.loading));
        progressIndicator.setVisibility(View.GONE);
        progressIndicator2.setVisibility(View.VISIBLE);
      }

    }, 1500);

    handler.postDelayed(new Runnable() {
      public void run() {
        landingView.setVisibility(View.GONE);
        progressIndicator.setVisibility(View.GONE);
        progressIndicator2.setVisibility(View.GONE);
      }

    }, 2000);

    FirebaseAnalytics.getInstance(this);

    // When ad-free, the banner's refresh is stopped and it is hidden, and the SDK is never
    // initialized. Otherwise, the mediation provider is set before initializeSdk runs.
    adsRemoved = AppUtils.isAdFree(this);
    if (adsRemoved) {
      adView.stopAutoRefresh();
      adView.setVisibility(View.GONE);
    } else {
      AppLovinSdk.getInstance(this).setMediationProvider( AppLovinMediationProvider.MAX );
      AppLovinSdk.initializeSdk(this, new WebViewSdkInitializer(this));
    }
  }

  // The bridge's lock also guards pendingMessage and isPaused, which onPause and onResume change.
  public final JsBridge jsBridge = new JsBridge();

  public class JsBridge {
    @JavascriptInterface
    public void wa_notify() {
      MyWebViewActivity.notifiedByWhatsApp = true;
    }

    @JavascriptInterface
    public synchronized void naon(String title, String message) {
      Log.d("MyWebViewActivity", "T= " + title + ", M= " + message);
      // Collect incoming messages into the notification body
      if (pendingMessage.length() == 0) {
        pendingMessage = title + ": " + message;
        if (isPaused) {
          AppUtils.showNotification(MyWebViewActivity.this, MyWebViewActivity.class, title, message, 0);
        }
      } else {
        pendingMessage += "\n" + title + ": " + message;
        if (isPaused) {
          AppUtils.showNotification(MyWebViewActivity.this, MyWebViewActivity.class, getString(R.string.notif_title),
                  pendingMessage, 0);
        }
      }
    }

    @JavascriptInterface
    public void tuto() {
      Intent intent = new Intent(MyWebViewActivity.this, TutorialActivity.class);
      startActivity(intent);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater  inflater = getMenuInflater();
    inflater.inflate(R.menu.mm_menu, menu);
    return true;
  }

  public boolean fromMainActivity = false;

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Each handled item returns true; other ids go to the superclass.
    switch (item.getItemId()) {
      case R.id.tutorial:
        Intent intent = new Intent(MyWebViewActivity.this, TutorialActivity.class);
        startActivity(intent);
        return true;

      case R.id.privacy_policy:
        Uri webpage = Uri.parse("http://policy.example/privacy");
        Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
        startActivity(webIntent);
        return true;

      case R.id.tutorial_video:
        Intent videoAppIntent =  new Intent(Intent.ACTION_VIEW,
                Uri.parse("vnd.youtube:EXAMPLEVID1"));
        Intent videoWebIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.youtube.com/watch?v=EXAMPLEVID1"));
        // The app URI is tried first; if no activity handles it, the same video opens as a web
        // URL.
        try {
          startActivity(videoAppIntent);
        } catch (ActivityNotFoundException ex) {
          startActivity(videoWebIntent);
        }
        return true;

      case R.id.no_ads:
        // intent was declared in the tutorial case, and switch cases share one scope, so it is
        // assigned here, not redeclared.
        intent = new Intent(MyWebViewActivity.this, RemoveAdsActivity.class);
        startActivity(intent);
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Only the path below API 21 in onActivityResult answers this single-URI callback.
   */
  public ValueCallback<Uri> fileUploadCallback;
  public ValueCallback<Uri[]> filePathCallback;
  /**
   * Used as the result when an OK result for request 1 comes back with no intent.
   */
  public String cameraImagePath;

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent returningIntent) {
    super.onActivityResult(requestCode, resultCode, returningIntent);
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        final Window window = this.getWindow();
        // The status bar color is reapplied on every result at API 21 and up, whatever the request
        // code.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));

        // Stays null for cancelled results or other request codes; a null value tells the WebView
        // the chooser ended with no file.
        Uri[] results = null;
        if (resultCode == RESULT_OK && requestCode == 1) {

          if (null == filePathCallback) {
            return;
          }

          if (returningIntent == null) {
            // No intent returned: fall back to the image path

            if (cameraImagePath != null) {
              results = new Uri[] {Uri.parse(cameraImagePath)};
            }

          } else {

            String dataString = returningIntent.getDataString();
            if (dataString != null) {
              results = new Uri[] {Uri.parse(dataString)};
            }
          }
        }

        filePathCallback.onReceiveValue(results);
        // Cleared after answering so the same callback is never answered twice.
        filePathCallback = null;

      } else { //<21
        if (requestCode == 1) {

          if (null == fileUploadCallback) {
            return;
          }

          Uri result = null;

          if (returningIntent != null && resultCode == RESULT_OK) {
            result = returningIntent.getData();
          }

          fileUploadCallback.onReceiveValue(result);
          fileUploadCallback = null;
        }
      } // end of 5.0
    }
    catch (Exception e) {
      Log.e("MyWebViewActivity", "Gentle Exception onActivityResult.");
      e.printStackTrace();
    }
  }

  /**
   * The name is "file_" plus a yyyyMMdd_HHmmss stamp and "_". createTempFile adds unique
   * characters before ".jpg" and creates the file in the public Pictures directory, throwing
   * IOException if it cannot.
   */
  public static File createImageFile(MyWebViewActivity context) throws IOException {
    @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    String imageFileName = "file_" + timeStamp + "_";
    return File.createTempFile(imageFileName, ".jpg", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
  }

  @Override
  public void onPause() {
    super.onPause();

    // Taking the bridge's lock keeps this write in step with naon, which reads isPaused on another
    // thread.
    synchronized (jsBridge) {
      isPaused = true;
    }

    if(webView != null) {
      webView.clearFocus();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Once the user is back, the gathered messages are dropped, so the next notification starts a
    // fresh body.
    synchronized (jsBridge) {
      isPaused = false;

      // Clear collected notification messages
      pendingMessage = "";
    }

    // Checked on each resume, so if the app became ad-free while away, the banner is stopped and
    // hidden on return.
    if (AppUtils.isAdFree(this)) {
      adView.stopAutoRefresh();
      adView.setVisibility(View.GONE);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Drops pending interstitial retries so none calls loadAd after the activity is gone.
    retryHandler.removeCallbacksAndMessages(null);
  }

  /**
   * Back is always consumed. Coming from MainActivity it goes back as usual;
   * otherwise it shows an interstitial or the home screen.
   */
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Only the key-down of back is handled; CustomWebView already consumes the key-up.
    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
      if (fromMainActivity) {
        super.onBackPressed();
      }
      else {
        showInterstitialOrHome();
      }
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  public void showInterstitialOrHome() {
    if (interstitialAd != null && interstitialAd.isReady()) {
      interstitialAd.showAd();
    }
    else {
      Intent intent = new Intent(Intent.ACTION_MAIN);
      intent.addCategory(Intent.CATEGORY_HOME);
      // NEW_TASK is set because the home screen starts in its own task, outside this app.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
    }
  }
}
