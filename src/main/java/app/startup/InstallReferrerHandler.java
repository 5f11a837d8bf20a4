/*
 * Reads the install referrer once the referrer service connection is set up, and keeps the result
 * in the "mmss_pref" preferences. It gets the client from activity.referrerClient, so that field
 * must be set before the connection starts. On success the string is saved under "referral_source"
 * and passed to the activity's recordUsage. On a read failure an "exception=" string is saved
 * instead. That string is not empty, so the start-up check that looks at "referral_source" will
 * not ask for the referrer again.
 */
package app.startup;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.quarivik.software.whatsapp.wmultimessengerandstatussaver.MainActivity;

public class InstallReferrerHandler implements InstallReferrerStateListener {

    public final MainActivity activity;

    public InstallReferrerHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        // Any other response code returns at once, without storing anything or ending the
        // connection.
        if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
            try {
                ReferrerDetails response = activity.referrerClient.getInstallReferrer();
                String referralSource = response.getInstallReferrer();
                // For example, referrer "utm_source=abc", click 100 and install 160 give
                // "ref=utm_source=abc&click=100&install=160". The referrer text is appended as it
                // is, without encoding.
                referralSource = new StringBuilder().append("ref=").append(referralSource)
                        .append("&click=").append(response.getReferrerClickTimestampSeconds())
                        .append("&install=").append(response.getInstallBeginTimestampSeconds())
                        .toString();
                Log.e("MMSS", "Referrer = " + referralSource);
                SharedPreferences.Editor editor = activity.getSharedPreferences("mmss_pref", Context.MODE_PRIVATE).edit();
                editor.putString("referral_source", referralSource);
                // commit writes synchronously, so the value is saved before recordUsage runs.
                editor.commit();
                activity.recordUsage(referralSource);
                // End the connection; the client is closed and cannot be reused afterwards.
                activity.referrerClient.endConnection();
            } catch (Exception e) {
                e.printStackTrace();
                // Uri.encode escapes the message so that it fits the query-style format.
                String referralSource = "exception=" + Uri.encode(e.getMessage());
                SharedPreferences.Editor editor = activity.getSharedPreferences("mmss_pref", Context.MODE_PRIVATE).edit();
                editor.putString("referral_source", referralSource);
                editor.commit();
                activity.referrerClient.endConnection();
            }
        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
        // Nothing is stored, so the lookup is retried on a later start.
    }
}
