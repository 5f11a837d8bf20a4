package app.startup;

import android.content.Context;
import android.content.SharedPreferences;

import com.quarivik.software.whatsapp.wmultimessengerandstatussaver.UnsavedStatusesActivity;

import app.rating.dialog.RatingListener;

/**
 * Marks the user as having rated.
 */
public class RatingFlagListener implements RatingListener {

    public final UnsavedStatusesActivity activity;

    public RatingFlagListener(UnsavedStatusesActivity unsavedStatusesActivity) {
        this.activity = unsavedStatusesActivity;
    }

    @Override
    public void onRatingClicked(int rating) {
        SharedPreferences.Editor editor = activity.getSharedPreferences("mmss_pref", Context.MODE_PRIVATE).edit();
        // The flag is set whatever the rating value is, low ratings included.
        editor.putBoolean("has_rated", true);
        editor.commit();
    }
}
