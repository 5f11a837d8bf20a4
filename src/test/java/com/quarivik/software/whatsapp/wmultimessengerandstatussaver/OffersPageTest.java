/*
 * Checks that SimpleWebviewActivity loads the offers page with the stored referral_source
 * preference appended as its query string, read from mmss_pref when the activity is created.
 */
package com.quarivik.software.whatsapp.wmultimessengerandstatussaver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The referral offers page. */
@RunWith(RobolectricTestRunner.class)
public class OffersPageTest {

    @Test
    public void loadsOffersPageWithStoredReferralSource() {
        // commit makes the value visible before the activity is built, since the page URL is built
        // during setup.
        RuntimeEnvironment.getApplication().getSharedPreferences("mmss_pref", Context.MODE_PRIVATE).edit()
                .putString("referral_source", "ref=mmss_mtr&click=1&install=2").commit();

        SimpleWebviewActivity page = Robolectric.buildActivity(SimpleWebviewActivity.class).setup().get();

        assertEquals("https://offers.example/referral/app/mmss?ref=mmss_mtr&click=1&install=2",
                shadowOf(page.webView).getLastLoadedUrl());
    }
}
