/*
 * Wraps WebView so that releasing the back key is swallowed here, while back presses and all other
 * keys still go through WebView's own dispatch.
 */
package com.quarivik.software.whatsapp.wmultimessengerandstatussaver.multimessenger;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.WebView;

public class CustomWebView extends WebView {
    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the ACTION_UP of back is consumed; its ACTION_DOWN still reaches
        // MyWebViewActivity.onKeyDown.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

}
