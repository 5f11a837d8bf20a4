/*
 * Shows one status file, passed as an absolute path in the "filepath" extra, either as a playing
 * video or as an image loaded by Glide, with one floating button whose action depends on the
 * "mode" extra. In "SAVE" mode the button copies the file into a folder named after the app on
 * external storage and registers the copy with the media store or scanner. In "SHARE" mode the
 * button sends the file through a chooser, and a delete button asks for confirmation before
 * removing the file and closing. Any other mode hides delete and shares. Both extras must be
 * present, since mode is dereferenced at once and filePath builds every File.
 */
package com.quarivik.software.whatsapp.wmultimessengerandstatussaver;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.common.media.util.MediaUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ViewerActivity extends AppCompatActivity {

    public VideoView videoView;
    public ImageView imageView;

    public FloatingActionButton saveOrShareButton, deleteButton;

    public String filePath;
    /**
     * The default is overwritten in onCreate by the intent's "mode" extra.
     */
    public String mode = "SAVE";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_viewer);

        videoView = findViewById(R.id.video_view);
        imageView = findViewById(R.id.image_view);
        saveOrShareButton = findViewById(R.id.save_or_share_btn);
        deleteButton = findViewById(R.id.delete_btn);

        filePath = getIntent().getStringExtra("filepath");
        mode = getIntent().getStringExtra("mode");

        if(mode.equals("SHARE"))
        {
            saveOrShareButton.setImageResource(R.drawable.share);

            // Deletion asks for confirmation first; the file is removed only from the dialog's
            // positive button.
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ViewerActivity.this);

                    builder.setTitle("Delete Status");
                    builder.setMessage("Are you sure?");
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();


                            File file = null;
                            boolean deleted = false;

                            try {
                                file = new File(filePath);
                                // File.delete returns false rather than throwing when the file is
                                // missing or cannot be removed, so deleted stays false and the
                                // error toast shows; the catch only covers thrown exceptions such
                                // as a SecurityException.
                                deleted = file.delete();
                            } catch (Exception e) {
                                Log.e("tag", e.getMessage());
                            }

                            Toast.makeText(ViewerActivity.this, deleted ? "File deleted!" : "Error: the file could not be deleted", Toast.LENGTH_LONG).show();
                            // The activity closes only on success, so after a failure the user
                            // stays on the viewer and can try again.
                            if (deleted) finish();

                        }
                    });

                    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    };

                    builder.setNegativeButton(android.R.string.cancel, cancelListener);
                    builder.setIcon(R.drawable.delete);
                    builder.show();
                }
            });

        }
        else
        {
            deleteButton.hide();


        }


        // The media type picks the view; the other one is set GONE so that only one takes up the
        // layout.
        if(MediaUtils.isVideo(filePath, ViewerActivity.this))
        {
            imageView.setVisibility(View.GONE);
            videoView.setVideoURI(Uri.fromFile(new File(filePath)));
            // MediaController attaches play, pause and seek controls to the video view.
            videoView.setMediaController(new MediaController(ViewerActivity.this));
            videoView.requestFocus();
            videoView.start();
        }
        else
        {
            videoView.setVisibility(View.GONE);
            Glide.with(ViewerActivity.this)
                    .load(Uri.fromFile(new File(filePath)))
                    .centerCrop()
                    .placeholder(R.mipmap.ic_launcher)
                    .into(imageView);
        }

        saveOrShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mode is read when the button is clicked, not when the listener is built; nothing
                // in this class changes it after onCreate.
                if(mode.equals("SAVE")) {
                    // The copy keeps the source file name, and FileOutputStream truncates an
                    // existing file, so saving the same status twice overwrites the earlier copy
                    // instead of adding a second one.
                    String file_name = new File(filePath).getName();

                    InputStream in = null;
                    OutputStream out = null;
                    String errorMessage = null;
                    boolean copied = false;

                    // The destination is the external storage root plus the app_name string, so
                    // for example a source ending in .Statuses/abc.jpg is copied to the root, then
                    // the app-name folder, then abc.jpg.
                    String pathname = Environment.getExternalStorageDirectory().getAbsolutePath()
                            + "/"
                            + getResources().getString(R.string.app_name);

                    String outname = pathname + "/" + file_name;

                    try {

                        File directory = new File(pathname);
                        if(!directory.exists()){
                            // mkdirs' result is not checked; if the folder still cannot be made,
                            // the FileOutputStream below throws FileNotFoundException and the
                            // error path reports it.
                            directory.mkdirs();
                        }

                        in = new FileInputStream(filePath);
                        out = new FileOutputStream(outname);

                        // Copies in 1 KB chunks; read returns -1 at the end of the stream, and
                        // only the bytes actually read are written, so the last partial chunk adds
                        // no padding.
                        byte[] buffer = new byte[1024];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                        in.close();

                        // write the output file
                        out.flush();
                        out.close();
                        // copied becomes true only after both streams closed without an exception,
                        // so a failure part way through the copy skips the media registration
                        // below.
                        copied = true;
                    }

                    catch(FileNotFoundException e) {
                        Log.e("tag", "copyMediaFile: " + e.getMessage());
                        // Both catches handle the error the same way; FileNotFoundException covers
                        // a missing source as well as a destination that cannot be created.
                        errorMessage = e.getMessage();

                    }

                    catch(Exception e) {
                        Log.e("tag", "copyMediaFile: " + e.getMessage());
                        errorMessage = e.getMessage();

                    }

                    finally {
                        // On an error the streams are still open here; closing them again is harmless.
                        try { if (in != null) in.close(); } catch (Exception ignored) { }
                        try { if (out != null) out.close(); } catch (Exception ignored) { }
                    }

                    if (copied) {
                        Log.e("tag", "copyMediaFile: Saved to " + outname);

                        File file = new File(filePath);

                        // Registering the copy's path under DATA lets gallery apps list it; the
                        // title and MIME type come from the source, which has the same file name.
                        // From Android 11 on, MediaStore refuses a DATA path from the app, so the
                        // media scanner registers the copy instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            MediaScannerConnection.scanFile(ViewerActivity.this, new String[]{outname},
                                    new String[]{MediaUtils.getMimeType(Uri.fromFile(file), ViewerActivity.this)}, null);
                        }
                        else if(MediaUtils.isVideo(outname, ViewerActivity.this)) {

                            // The 3 only presizes the map for the three columns put below.
                            ContentValues video = new ContentValues(3);
                            video.put(MediaStore.Video.Media.TITLE, file.getName());
                            video.put(MediaStore.Video.Media.MIME_TYPE, MediaUtils.getMimeType(Uri.fromFile(file), ViewerActivity.this));
                            video.put(MediaStore.Video.Media.DATA, outname);

                            // The Uri that insert returns is ignored, so the outcome of
                            // registration never changes the toast.
                            getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video);
                        }
                        else {

                            ContentValues image = new ContentValues(3);
                            image.put(MediaStore.Images.Media.TITLE, file.getName());
                            image.put(MediaStore.Images.Media.MIME_TYPE, MediaUtils.getMimeType(Uri.fromFile(file), ViewerActivity.this));
                            image.put(MediaStore.Images.Media.DATA, outname);

                            getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
                        }
                    }

                    Log.e("tag", MediaUtils.getMimeType(Uri.fromFile(new File(filePath)), ViewerActivity.this) + "");

                    // errorMessage holds a caught exception's message; null means no exception was
                    // caught.
                    if(errorMessage == null) {
                        // Only copy exceptions set errorMessage, so this success toast shows
                        // whether or not media registration took effect.
                        Toast.makeText(ViewerActivity.this, "Status saved to your gallery!", Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(ViewerActivity.this, "Error: " + errorMessage, Toast.LENGTH_LONG).show();
                    }

                }
                else {
                    // Shares a file Uri built from the path, with the MIME type from MediaUtils;
                    // createChooser makes the user pick the target app each time.
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType(MediaUtils.getMimeType(Uri.fromFile(new File(filePath)), ViewerActivity.this));
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
                    startActivity(Intent.createChooser(shareIntent, "Share to"));
                }
            }
        });


    }


}
