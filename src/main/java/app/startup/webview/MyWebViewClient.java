package app.startup.webview;

import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quarivik.software.whatsapp.wmultimessengerandstatussaver.multimessenger.MyWebViewActivity;

/**
 * Controls page loading in the activity's web view. It blocks navigation to new URLs, hides the
 * loading view when a page finishes, logs each requested resource and ignores load errors.
 */
public class MyWebViewClient extends WebViewClient {

    public final MyWebViewActivity activity;

    public MyWebViewClient(MyWebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true for every URL cancels the load, so the view stays on its current page.
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        activity.jitLoadingView.setVisibility(View.GONE);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        Log.e("MyWebViewActivity", "Resource : " + url);
        // Returning null lets WebView fetch the resource as usual, so logging is the only effect.
        return null;
    }

    /**
     * Errors are ignored here. The loading view is hidden only by onPageFinished.
     */
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
    }
}
