package com.quarivik.software.whatsapp.wmultimessengerandstatussaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /** Also the README's start command: the launcher activity, as the launcher starts it. */
    @Test
    public void startsFromLauncher() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<?> launcher = Class.forName(launch.getComponent().getClassName());
        MainActivity home = (MainActivity) Robolectric.buildActivity(launcher.asSubclass(MainActivity.class), launch)
                .setup().get();

        StringBuilder screen = new StringBuilder();
        for (int id : new int[]{R.id.status_saver_btn, R.id.multi_messenger_btn, R.id.rate_btn, R.id.remove_ads_btn}) {
            Button button = home.findViewById(id);
            assertEquals(View.VISIBLE, button.getVisibility());
            screen.append(" [").append(button.getText()).append(']');
        }
        assertEquals("Ad", ((TextView) home.bannerAd).getText().toString());
        assertEquals("Ad", ((TextView) home.exitNativeAdView).getText().toString());
        assertNotNull(home.interstitialAd);
        System.out.println(home.getTitle() + " started:" + screen + ", banner ad loaded");
    }
}
