package app.startup.webview;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.quarivik.software.whatsapp.wmultimessengerandstatussaver.multimessenger.MyWebViewActivity;

import java.io.File;
import java.io.IOException;

public class FileChooserChromeClient extends WebChromeClient {

    public final MyWebViewActivity activity;

    public FileChooserChromeClient(MyWebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPermissionRequest(final PermissionRequest request) {
        // PermissionRequest exists only from API 21; on older versions the request is left
        // unanswered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Permission Request");
            builder.setMessage(request.getOrigin() + " wants to use: "
                    + TextUtils.join(", ", request.getResources()));
            builder.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Grants exactly the resources the page asked for.
                    request.grant(request.getResources());
                }
            });
            builder.setNegativeButton("Deny", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    request.deny();
                }
            });
            // Dismissing the dialog counts as a denial, so the request is always answered.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    request.deny();
                }
            });
            builder.show();
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Double check that we don't have any existing callbacks
        if (activity.filePathCallback != null) {
            // A pending callback is completed with null (no file) before it is replaced, so the
            // page's earlier request does not stay open.
            activity.filePathCallback.onReceiveValue(null);
        }
        activity.filePathCallback = filePathCallback;
        Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        // OPENABLE limits the results to content that can be opened as a stream.
        contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentIntent.setType("*/*");
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Make sure the Android camera app exists to handle the request
        if (cameraIntent.resolveActivity(activity.getPackageManager()) != null) {
            File file = null;
            try {
                file = MyWebViewActivity.createImageFile(activity);
                cameraIntent.putExtra("PhotoPath", activity.cameraImagePath);
            } catch (IOException e) {
                Log.e("MyWebViewActivity", "Image file creation failed", e);
            }
            if (file != null) {
                activity.cameraImagePath = "file:" + file.getAbsolutePath();
                // The camera writes the photo to this file. cameraImagePath keeps the "file:" form
                // for reading the result later.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            } else {
                // No intent if the file was not created
                cameraIntent = null;
            }
        }
        Intent[] initialIntents;
        if (cameraIntent != null) {
            // We need both intents to be launched, so put the cameraIntent into an array
            initialIntents = new Intent[]{cameraIntent};
        } else {
            // We don't have an image intent, so create an empty array
            initialIntents = new Intent[0];
        }
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        // The chooser shows the file picker, plus the camera option when initialIntents holds one.
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents);
        // The result returns to the activity with request code 1.
        activity.startActivityForResult(chooserIntent, 1);
        // Returning true tells the WebView this client will deliver the result through
        // filePathCallback.
        return true;
    }

}
