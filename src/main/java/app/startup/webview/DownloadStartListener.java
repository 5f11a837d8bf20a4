/*
 * Handles every download the web view tries to start by showing a long toast with the
 * no_file_download text instead. The URL, type and size are ignored, and no download is started
 * here.
 */
package app.startup.webview;

import android.webkit.DownloadListener;
import android.widget.Toast;

import com.quarivik.software.whatsapp.wmultimessengerandstatussaver.R;
import com.quarivik.software.whatsapp.wmultimessengerandstatussaver.multimessenger.MyWebViewActivity;

public class DownloadStartListener implements DownloadListener {

    public final MyWebViewActivity activity;

    public DownloadStartListener(MyWebViewActivity myWebViewActivity) {
        this.activity = myWebViewActivity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.no_file_download), Toast.LENGTH_LONG).show();
    }
}
