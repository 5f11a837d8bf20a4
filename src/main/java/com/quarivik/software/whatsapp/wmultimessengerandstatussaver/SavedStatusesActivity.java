/*
 * Shows the files of a saved-statuses folder on external storage as a grid of thumbnails and opens
 * a tapped one in ViewerActivity for sharing. On create the activity requests storage write
 * permission through Dexter, then lists the folder right away. The listing goes ahead only if the
 * permission is already granted at that moment; otherwise a toast asks for it. StatusAdapter holds
 * the file array and binds each cell's thumbnail through Glide, reusing cells through ViewHolder
 * tags.
 */
package com.quarivik.software.whatsapp.wmultimessengerandstatussaver;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.karumi.dexter.Dexter;

import app.startup.SavedStatusesPermissionListener;

import java.io.File;

public class SavedStatusesActivity extends AppCompatActivity {

    public StatusAdapter adapter;
    public GridView gridView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_statuses);

        gridView = findViewById(R.id.gridview);
        Dexter.withActivity(this).withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new SavedStatusesPermissionListener(this)).check();

        // Runs right after check() is issued, without waiting for the listener's answer.
        loadStatuses();
    }

    public void loadStatuses() {
        if (ActivityCompat.checkSelfPermission(SavedStatusesActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            File[] statuses;
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();

                // The folder path is fixed relative to the external storage root.
                String savedStatusesPath = sdcard + "/SaverForWhatsApp";

                // listFiles returns null when the folder is missing or cannot be listed; the check
                // below turns that into an empty grid.
                statuses = new File(savedStatusesPath).listFiles();
            } else {
                Toast.makeText(this, "Unable to access WhatsApp Folder", Toast.LENGTH_LONG).show();
                statuses = new File[0];
            }
            if (statuses == null) {
                statuses = new File[0];
            }

            adapter = new StatusAdapter(this, statuses);
            gridView.setAdapter(adapter);

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(SavedStatusesActivity.this, ViewerActivity.class);
                    // position indexes adapter.files directly, matching getItem. The viewer
                    // receives the absolute path and the mode SHARE.
                    intent.putExtra("filepath", adapter.files[position].getAbsolutePath());
                    intent.putExtra("mode", "SHARE");
                    startActivity(intent);
                }
            });
        } else {
            Toast.makeText(this, "Please grant permission to access Storage to view saved statuses.", Toast.LENGTH_LONG).show();
        }
    }

    public class StatusAdapter extends BaseAdapter {

        public File[] files;
        public Context context;
        public LayoutInflater inflater;

        public StatusAdapter(Context context, File[] files) {
            this.context = context;
            this.files = files;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return files.length;
        }

        @Override
        public Object getItem(int position) {
            return files[position];
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id, since the files have no other key here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // View Holder pattern
            ViewHolder viewHolder;
            // Inflates only when no recycled cell is offered; a recycled cell already carries its
            // ViewHolder in its tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.gridview_item, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Log.e("Test", "Loading = " + files[position]);

            // Glide loads the file through a file URI, crops it to fill the cell and shows the
            // launcher icon until the image arrives. Loading into a reused ImageView replaces that
            // view's earlier request.
            Glide.with(context).load(Uri.fromFile(files[position])).centerCrop()
                    .placeholder(R.mipmap.ic_launcher).into(viewHolder.thumbnail);

            return convertView;
        }

        public class ViewHolder {
            public ImageView thumbnail;

            public ViewHolder(View v) {
                thumbnail = v.findViewById(R.id.thumbnail);
            }
        }
    }
}
