package app.ads;

import android.content.Context;

/**
 * Whether ads are removed: RemoveAdsActivity stores the end of the ad-free time under
 * "free_ads_expiry_date", in seconds since the epoch.
 */
public final class AdUtils {

    private AdUtils() {
    }

    public static boolean isAdFree(Context context) {
        long expiryDate = context.getSharedPreferences("mmss_pref", Context.MODE_PRIVATE)
                .getLong("free_ads_expiry_date", 0);
        return expiryDate > System.currentTimeMillis() / 1000L;
    }
}
