/*
 * Handles the result of a single Dexter storage permission request for the unsaved-statuses
 * screen. A grant makes the activity load its statuses. A denial shows an alert saying that the
 * permission is needed to save statuses to the gallery. When a rationale is due, none is shown and
 * the request continues at once.
 */
package app.startup;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.quarivik.software.whatsapp.wmultimessengerandstatussaver.R;
import com.quarivik.software.whatsapp.wmultimessengerandstatussaver.UnsavedStatusesActivity;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

public class UnsavedPermissionListener implements PermissionListener {

    public final UnsavedStatusesActivity activity;

    public UnsavedPermissionListener(UnsavedStatusesActivity unsavedStatusesActivity) {
        this.activity = unsavedStatusesActivity;
    }

    @Override
    public void onPermissionGranted(PermissionGrantedResponse response) {
        // Loading runs only on a grant, so the files are read only after access is given.
        activity.loadStatuses();
    }

    @Override
    public void onPermissionDenied(PermissionDeniedResponse response) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Storage Permission");
        builder.setMessage("Permission is needed to save statuses to your gallery.");
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The OK button only closes the alert. This listener does not ask for the
                // permission again.
                dialogInterface.dismiss();
            }
        });
        builder.setIcon(R.mipmap.ic_launcher);
        builder.show();
    }

    @Override
    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {

        // Continuing the token lets the system permission prompt go ahead. Leaving the token
        // unresolved would leave the request pending.
        token.continuePermissionRequest();
    }
}
