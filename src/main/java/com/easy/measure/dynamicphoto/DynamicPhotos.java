/*
 * Lists saved measurement photos. onCreate attaches a PhotoAdapter over an empty shared list and
 * starts LoadTask. The task's background step reads each entry in the storage folder, decodes a
 * small thumbnail and splits the decoded file name into a name and a distance, then hands the new
 * list to the adapter's static items. A progress dialog stays up for the load, and onPostExecute
 * refreshes the list. An edit toggle, saved in default preferences, shows or hides the adapter's
 * delete buttons.
 */
package com.easy.measure.dynamicphoto;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import app.log.ErrorLog;

import com.renravel.easymeasure.BaseActivity;
import com.renravel.easymeasure.EasyMeasure;
import com.renravel.easymeasure.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DynamicPhotos extends BaseActivity {
    /**
     * Holds the list built by the last load. The same list object becomes PhotoAdapter.items, so
     * both names see the same entries.
     */
    public static ArrayList<MeasuredPhoto> measurements;
    ListView listView;
    PhotoAdapter adapter;
    Context context;
    SharedPreferences prefs;
    /**
     * Starts false but is overwritten in onCreate from the saved preference.
     */
    boolean editMode = false;
    Button editButton;
    Button backButton;
    /**
     * Scratch slot for the item being built in the load loop; it is replaced at the start of each
     * file.
     */
    MeasuredPhoto currentItem;

    /**
     * Runs on the LoadTask worker thread. It lists the storage folder, and for each entry decodes
     * a thumbnail bounded by a third of the screen and parses the caption. An empty or unlistable
     * folder yields an empty list and closes the screen.
     */
    private ArrayList<MeasuredPhoto> loadMeasurements() {
        measurements = new ArrayList<>();
        String file_path = getStorageDirectory(context);
        File f_target = new File(file_path);
        String[] target_files = f_target.list();
        if (target_files == null || target_files.length == 0) {
            Log.d("TAG", "No files: ");
            // This runs in the background task; the toast is shown on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(DynamicPhotos.this, "No Files", Toast.LENGTH_LONG).show();
                }
            });
            // Closes the activity, but the empty list is still returned and assigned to the
            // adapter, so the adapter never gets null from this path.
            finish();
            return measurements;
        }
        try {
            // Load the images, parse their captions and fill the data table.
            Point screenSize = getScreenSize();
            // The height already excludes a tall status bar (see getScreenSize), so each thumbnail
            // box is a third of the usable area: 1080x1920 gives a 360x640 box.
            float pictureHeight = screenSize.y;
            float pictureWidth = screenSize.x;
            for (String fileName : target_files) {
                // A file whose name or image can't be read is skipped; the others still load.
                try {
                    Log.d("TAG", "File: " + fileName);
                    currentItem = new MeasuredPhoto();
                    // Only the bare file name is stored. The adapter later joins it with the
                    // storage folder to delete the file, or passes it on to open it.
                    currentItem.setPath(fileName);
                    // Load the bitmap and scale it accordingly.
                    String imagePath = file_path + "/" + fileName;

                    Bitmap bitmap = loadScaledBitmap(imagePath, pictureWidth / 3.0f, pictureHeight / 3.0f);
                    // The name is URL-decoded, then split at the first '('. For "Table(1.2m).jpg"
                    // this gives distanceAge "(1.2m).jpg", distance "1.2m" and name "Table". With
                    // no '(' indexOf returns -1, substring throws, and the catch below skips the
                    // file.
                    String title = Uri.decode(fileName);
                    String distanceAge = title.substring(title.indexOf("("));
                    String distance = title.substring(title.indexOf("(") + 1);
                    // Cuts the distance at the first ')' after the '('; a missing ')' throws here
                    // and the file is skipped.
                    distance = distance.substring(0, distance.indexOf(")"));
                    // replace removes every occurrence of the parenthesised tail, leaving the text
                    // before '(' as the name.
                    String name = title.replace(distanceAge, "");
                    currentItem.setName(name);
                    currentItem.setDistance("Measured Distance : " + distance);
                    // The bitmap is null when the file can't be decoded; the item is still added,
                    // so its row shows no image.
                    currentItem.setBitmap(bitmap);
                    measurements.add(currentItem);
                    ErrorLog.logMessage("Dynamic name : " + title);
                } catch (Exception ex) {
                    ErrorLog.logException(ex);
                }
            }
        } catch (Exception ex) {
            // Catches failures outside the per-file loop, such as in getScreenSize; whatever was
            // added so far is still returned.
            ErrorLog.logException(ex);
        }

        return measurements;
    }

    /**
     * Decodes a file at a power-of-two subsample that keeps both sides at or above 70 px where the
     * original allows. The first pass reads only the size and the second decodes pixels. It
     * returns null on an I/O failure, and BitmapFactory itself gives null for non-image data.
     */
    private Bitmap decodeScaledBitmap(File source) {
        try {
            BitmapFactory.Options factoryOptions = new BitmapFactory.Options();
            // This decodes the image bounds only.
            factoryOptions.inJustDecodeBounds = true;
            try (FileInputStream bounds = new FileInputStream(source)) {
                // With inJustDecodeBounds set, this returns no bitmap and only fills outWidth and
                // outHeight. The real decode opens a new stream because this one has been
                // consumed.
                BitmapFactory.decodeStream(bounds, null, factoryOptions);
            }
            // Decide on sampling rate.
            int sampleSize = 1;
            final int minify_target_size = 70;
            int width = factoryOptions.outWidth;
            int height = factoryOptions.outHeight;
            // Halves while both halves stay at least 70. A 1000x600 image goes 500x300, 250x150,
            // 125x75 and stops because 75/2 is below 70, giving sampleSize 8. If the bounds pass
            // failed, outWidth is negative, so the loop stops at once with sampleSize 1.
            while (true) {
                if (width / 2 < minify_target_size || height / 2 < minify_target_size)
                    break;
                width /= 2;
                height /= 2;
                sampleSize *= 2;
            }
            // Fresh options clear inJustDecodeBounds so that pixels are decoded this time.
            factoryOptions = new BitmapFactory.Options();
            factoryOptions.inSampleSize = sampleSize;
            Bitmap result;
            try (FileInputStream image = new FileInputStream(source)) {
                result = BitmapFactory.decodeStream(image, null, factoryOptions);
            }
            return result;
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Fits the subsampled bitmap into outWidth x outHeight by dividing both sides by the larger of
     * the two ratios, which can enlarge it as well as shrink it.
     */
    private Bitmap loadScaledBitmap(String path, float outWidth, float outHeight) {
        Bitmap bitmap = decodeScaledBitmap(new File(path));
        // A file that is not an image has no thumbnail.
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        // Scale the bitmap accordingly: one factor for both sides keeps the photo's shape within
        // outWidth x outHeight.
        float widthScale = bitmap.getWidth() / outWidth;
        float heightScale = bitmap.getHeight() / outHeight;
        // Example: a 125x75 bitmap in a 360x640 box has ratios 0.347 and 0.117; the max, 0.347,
        // gives 360x216, so the width fills the box.
        float scale = Math.max(widthScale, heightScale);
        int scaledWidth = Math.round(bitmap.getWidth() / scale);
        int scaledHeight = Math.round(bitmap.getHeight() / scale);
        // The matrix is left as identity, so this step does no rotation or scaling before the
        // resize below.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                matrix, true);
        bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
        return bitmap;
    }

    /**
     * Uses the app's external files folder when external storage is mounted, otherwise its
     * internal files folder, each with the same subfolder name. PhotoAdapter repeats this rule to
     * find files to delete, so the two must change together.
     */
    private String getStorageDirectory(Context context) {
        String storage_dir = "";
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            storage_dir = context.getExternalFilesDir(null).getAbsolutePath()
                    + "/EasyMeasure";
        } else {
            storage_dir = context.getFilesDir().getAbsolutePath() + "/EasyMeasure";
        }
        return storage_dir;
    }

    /**
     * Returns the display size in pixels. The status bar height is subtracted only when the
     * platform reports a bar taller than 24dp.
     */
    public Point getScreenSize() {
        Display d = getWindowManager().getDefaultDisplay();
        Point screenSizes = new Point();
        d.getSize(screenSizes);

        int resourceId = getResources().getIdentifier("status_bar_height", "dimen",
                "android");
        if (resourceId > 0) {
            int statusBarHeight = getResources().getDimensionPixelSize(resourceId);
			/*
			 * If the status bar is taller than 24dp, decrement our height by the status bar height.
			 */
            if (statusBarHeight > EasyMeasure.dpToPx(24.0f))
                screenSizes.y -= statusBarHeight;
        }
        return screenSizes;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dynamicphoto);
        context = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Edit mode survives restarts through the "editclick" preference, and the adapter starts
        // in that mode.
        editMode = prefs.getBoolean("editclick", false);
        listView = (ListView) findViewById(R.id.dynamicPhotoListView);
        editButton = (Button) findViewById(R.id.edit_btn);
        backButton = (Button) findViewById(R.id.back_btn);
        // The shared list is reset to empty before the adapter is attached, so getCount has a list
        // to size until LoadTask replaces it.
        PhotoAdapter.items = new ArrayList<MeasuredPhoto>();
        adapter = new PhotoAdapter(context, editMode);
        listView.setAdapter(adapter);
        LoadTask loadTask = new LoadTask();
        // Loading runs off the UI thread; the list fills only in onPostExecute.
        loadTask.execute();
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles edit mode, saves it synchronously with commit and pushes it to the
                // adapter. Refreshing the list then shows or hides each row's delete button.
                if (editMode) {
                    editMode = false;
                    editButton.setText("Edit");
                } else {
                    editMode = true;
                    editButton.setText("Done");
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("editclick", editMode);
                editor.commit();
                adapter.setEditMode(editMode);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving the screen resets edit mode to off in preferences before finishing.
                editMode = false;
                editButton.setText("Edit");
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("editclick", editMode);
                editor.commit();
                adapter.setEditMode(editMode);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                finish();
            }
        });
    }

    /**
     * Shows a progress dialog, builds the list in the background, then dismisses the dialog and
     * refreshes the adapter on the UI thread.
     */
    public class LoadTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;

        @Override
        protected Void doInBackground(Void... params) {
            // Replaces the adapter's static list from the worker thread; the list view only shows
            // the change after notifyDataSetChanged in onPostExecute.
            PhotoAdapter.items = loadMeasurements();
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the dialog is up for the whole load.
            progressDialog = ProgressDialog.show(DynamicPhotos.this,
                    "Please Wait...", "Loading your measurements");
        }
    }
}
