/*
 * Opens a page of referral offers in a WebView and passes the stored referral source as its query
 * string.
 */
package com.quarivik.software.whatsapp.wmultimessengerandstatussaver;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class SimpleWebviewActivity extends AppCompatActivity {

    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_webview);

        webView = findViewById(R.id.webview);

        // Important because otherwise JavaScript and HTML5 LocalStorage wouldn't be possible
        WebSettings webViewSettings = webView.getSettings();
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setDomStorageEnabled(true);

        // Get Referral Source from Shared Preference
        String referralSource = getSharedPreferences("mmss_pref", Context.MODE_PRIVATE).getString(
                "referral_source", "");
        // referral_source from mmss_pref is appended unchanged after the question mark, with an
        // empty default when nothing has been stored.
        webView.loadUrl("https://offers.example/referral/app/mmss?" + referralSource);
    }
}
