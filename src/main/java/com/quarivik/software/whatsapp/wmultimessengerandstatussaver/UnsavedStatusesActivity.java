/*
 * Shows the status media files found in a fixed hidden statuses folder on external storage as a
 * thumbnail grid, and opens a tapped file in ViewerActivity in save mode. onCreate wires the
 * saved-statuses button, asks Dexter for the storage write permission through
 * UnsavedPermissionListener, and calls loadStatuses, which lists the folder only if that
 * permission is already granted. It then updates the rate prompt's counters unless the "has_rated"
 * flag is set, and either hides the banner for ad-free users or starts the AppLovin SDK through
 * UnsavedSdkInitializer. interstitialAd is not assigned in this class; the MaxAdListener callbacks
 * reload it after it is hidden or fails to display, and retry failed loads on retryHandler.
 */
package com.quarivik.software.whatsapp.wmultimessengerandstatussaver;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinMediationProvider;
import com.applovin.sdk.AppLovinSdk;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.karumi.dexter.Dexter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.startup.RatingFlagListener;
import app.startup.UnsavedPermissionListener;
import app.startup.UnsavedSdkInitializer;

import app.common.media.util.MediaUtils;

import com.bumptech.glide.Glide;

import hotchemi.android.rate.AppRate;

import java.io.File;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class UnsavedStatusesActivity extends AppCompatActivity implements MaxAdListener {

    public View savedStatusesButton;
    public GridView gridView;
    /**
     * Replaced on every loadStatuses call; the grid's click listener reads files from whichever
     * adapter is current.
     */
    public StatusAdapter adapter;

    public MaxAdView adView;

    public MaxInterstitialAd interstitialAd;

    /**
     * Counts consecutive failed interstitial loads; onAdLoaded resets it to 0, and onAdLoadFailed
     * uses it, capped at 6, as the exponent of the retry delay.
     */
    public int adRetryCount;
    // Runs the load retries; onDestroy drops those still pending.
    public final Handler retryHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unsaved_statuses);
        savedStatusesButton = findViewById(R.id.saved_btn);
        gridView = findViewById(R.id.gridview);
        adView = findViewById(R.id.maxAdView);

        savedStatusesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(UnsavedStatusesActivity.this, SavedStatusesActivity.class);
                startActivity(intent);
            }
        });

        FirebaseAnalytics.getInstance(this);

        // The permission check returns before the user answers, so loadStatuses below runs at
        // once; on a first launch it shows the permission toast and lists nothing, and any
        // re-listing after a grant has to come from UnsavedPermissionListener.
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new UnsavedPermissionListener(this)).check();

        loadStatuses();

        // The "has_rated" flag is only read here; once it is true, all the rate bookkeeping below
        // is skipped, so the launch count stops growing.
        SharedPreferences prefs = getSharedPreferences("mmss_pref", MODE_PRIVATE);

        boolean hasRated = prefs.getBoolean("has_rated", false);

        if(!hasRated) {

            // Rate prompt: record install date and launch count, then show the dialog once the thresholds are met
            AppRate rateManager = AppRate.with(this)
                    .setInstallDays(0)
                    .setLaunchTimes(5)
                    .setRemindInterval(5)
                    .setShowLaterButton(true)
                    .setDebug(false);
            RatingFlagListener ratingListener = new RatingFlagListener(this);
            rateManager.setOnClickButtonListener(ratingListener);

            SharedPreferences ratePrefs = getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
            // The install date is written only while it is still missing (0), so it keeps the
            // first launch's time: a fresh install stores the current time, and later launches
            // leave it unchanged.
            if (ratePrefs.getLong("android_rate_install_date", 0L) == 0L) {
                SharedPreferences.Editor installEditor = ratePrefs.edit();
                installEditor.putLong("android_rate_install_date", new Date().getTime());
                installEditor.apply();
            }

            // Each onCreate adds one, so a re-created activity (for example after rotation) also
            // counts as a launch; the fifth counted launch meets setLaunchTimes(5).
            int launchTimes = ratePrefs.getInt("android_rate_launch_times", 0) + 1;
            SharedPreferences.Editor launchEditor = ratePrefs.edit();
            launchEditor.putInt("android_rate_launch_times", launchTimes);
            launchEditor.apply();

            // The dialog shows when the user hasn't opted out, launches have reached 5, and both
            // stored timestamps are older than the install days (0) and the remind interval (5
            // days). It is not shown over an activity that is already finishing.
            AppRate.showRateDialogIfMeetsConditions(this);
        }

        if(MediaUtils.isAdFree(this))
        {
            // Stopping auto-refresh before hiding keeps the banner from requesting new ads while
            // it is gone.
            adView.stopAutoRefresh();
            adView.setVisibility(View.GONE);

        }
        else
        {
            AppLovinSdk.getInstance(this).setMediationProvider(AppLovinMediationProvider.MAX);
            AppLovinSdk.initializeSdk( this, new UnsavedSdkInitializer(this));
        }
    }



    /**
     * Lists the folder and binds a fresh StatusAdapter and click listener; each call replaces
     * both, so it can be run again once permission is granted.
     */
    public void loadStatuses() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED)
        {
            final File[] files;
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                final String targetPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                        + "/WhatsApp/Media/.Statuses";

                // listFiles returns null when the folder does not exist or cannot be read;
                // StatusAdapter.getCount treats null as zero items, so the grid is then simply
                // empty.
                files = new File(targetPath).listFiles();
            } else {

                Toast.makeText(this, "Unable to access WhatsApp Folder", Toast.LENGTH_LONG).show();
                // An empty array gives zero items, like the null case above.
                files = new File[0];
            }

            adapter = new StatusAdapter(this, files);
            gridView.setAdapter(adapter);

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {

                    Intent intent = new Intent(UnsavedStatusesActivity.this, ViewerActivity.class);

                    // position indexes the adapter's files array directly, the same way getItem
                    // does; the viewer gets the absolute path and mode "SAVE", so its button
                    // copies the file instead of sharing it.
                    intent.putExtra("filepath", adapter.files[position].getAbsolutePath());
                    intent.putExtra("mode", "SAVE");
                    startActivity(intent);
                }
            });

        }
        else
        {
            Toast.makeText(this, "Please grant permission to access Storage to view saved statuses.",
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        // A successful load ends the failure streak, so the next failure waits 2 seconds again.
        adRetryCount = 0;
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {

    }

    @Override
    public void onAdHidden(MaxAd ad) {
        // After the interstitial is dismissed, a new one is requested so a later back press can
        // show one again.
        interstitialAd.loadAd();
    }

    @Override
    public void onAdClicked(MaxAd ad) {

    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        // Interstitial ad failed to load
        // Retry with exponentially higher delays up to a maximum delay (in this case 64 seconds)
        adRetryCount++;
        // Delay is 2^min(6, adRetryCount) seconds: the first failure waits 2 s, the second 4 s,
        // the third 8 s, and the sixth and every later one 64 s.
        long delayMillis = TimeUnit.SECONDS.toMillis( (long) Math.pow( 2, Math.min( 6, adRetryCount ) ) );

        // A Handler built with no Looper binds to the thread that creates it, here the main thread
        // during activity construction, so the retried loadAd runs on the UI thread.
        retryHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                interstitialAd.loadAd();
            }
        }, delayMillis);
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {

        // Requests a replacement so that a later back press can find a ready ad.
        interstitialAd.loadAd();
    }

    @Override
    public void onAdRevenuePaid(final MaxAd ad) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        retryHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onBackPressed() {
        // Back shows an interstitial only when one is loaded; otherwise it goes back as usual.
        // Without the ad SDK (ads removed) there is no interstitial.
        if (interstitialAd != null && interstitialAd.isReady()) {
            interstitialAd.showAd();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Inner adapter over the File array captured at construction; files may be null, in which case
     * getCount returns 0 and the grid never asks for a position.
     */
    public class StatusAdapter extends BaseAdapter {
        public File[] files;
        public LayoutInflater inflater;
        public Context context;

        public StatusAdapter(Context context, File[] files) {
            this.context = context;
            this.files = files;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return files != null ? files.length : 0;
        }

        @Override
        public Object getItem(int position) {
            // No bounds check; the grid only passes positions below getCount.
            return files[position];
        }

        @Override
        public long getItemId(int position) {
            // Items have no other stable key, so the position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ThumbnailHolder holder;
            // View-holder pattern: a recycled convertView already carries its ThumbnailHolder as
            // its tag, so findViewById runs only when a cell is first inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.gridview_item, parent, false);
                holder = new ThumbnailHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ThumbnailHolder) convertView.getTag();
            }

            Log.e("Test", "Loading = " + files[position]);
            // Glide replaces any earlier request on the same ImageView, so a recycled cell shows
            // the new file and not a late thumbnail of the old one; the launcher icon shows while
            // loading.
            Glide.with(context).load(Uri.fromFile(files[position]))
                    .centerCrop()
                    .placeholder(R.mipmap.ic_launcher)
                    .into(holder.thumbnail);

            return convertView;
        }

        public class ThumbnailHolder {
            public ImageView thumbnail;

            public ThumbnailHolder(View view) {
                this.thumbnail = view.findViewById(R.id.thumbnail);
            }
        }
    }

}
