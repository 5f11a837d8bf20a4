/*
 * Posts notifications that reopen a chosen activity, and forwards the ad-free check to AdUtils.
 * showNotification registers the channel when the platform needs one, builds a tap intent that
 * brings the activity forward, and posts under the caller's id, so one id means one visible
 * notification.
 */
package app.shared.core.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.quarivik.software.whatsapp.wmultimessengerandstatussaver.R;

import app.ads.AdUtils;

/**
 * Helpers of the multi-messenger screen.
 */
public final class AppUtils {

    /**
     * Channel creation and the builder must use this same id, or on Android 8.0 and later the
     * notification has no channel and is not shown.
     */
    private static final String CHANNEL_ID = "messages";

    private AppUtils() {
    }

    public static boolean isAdFree(Context context) {
        return AdUtils.isAdFree(context);
    }

    /**
     * Posts a notification under id, replacing the one posted before under it; a tap opens
     * activityClass.
     */
    public static void showNotification(Context context, Class<?> activityClass, String title, String message, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; creating one that already exists again on each call is
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notif_title), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(context, activityClass);
        // CLEAR_TOP with SINGLE_TOP finishes activities above an existing instance and hands it
        // the intent instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using id as the request code keeps one PendingIntent per notification id; FLAG_IMMUTABLE
        // is required from API 31.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        // A second call with the same id replaces the earlier notification.
        manager.notify(id, builder.build());
    }
}
