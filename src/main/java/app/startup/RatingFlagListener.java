/*
 * Records in the "mmss_pref" preferences that the user answered the rating dialog, by setting
 * "has_rated" to true when a button is clicked.
 */
package app.startup;

import android.content.Context;
import android.content.SharedPreferences;

import com.quarivik.software.whatsapp.wmultimessengerandstatussaver.UnsavedStatusesActivity;

import hotchemi.android.rate.OnClickButtonListener;

public class RatingFlagListener implements OnClickButtonListener {

    public final UnsavedStatusesActivity activity;

    public RatingFlagListener(UnsavedStatusesActivity unsavedStatusesActivity) {
        this.activity = unsavedStatusesActivity;
    }

    @Override
    public void onClickButton(int which) {
        SharedPreferences.Editor editor = activity.getSharedPreferences("mmss_pref", Context.MODE_PRIVATE).edit();
        // The flag is set whichever button was clicked.
        editor.putBoolean("has_rated", true);
        // commit writes synchronously, so the flag is saved before the click handler returns.
        editor.commit();
    }
}
