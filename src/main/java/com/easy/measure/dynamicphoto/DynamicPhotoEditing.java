/*
 * Reopens a stored photo with the tilt and overlay values saved for it, lets the user adjust the
 * measurement overlay, and exports the result as a PNG. onCreate reads the unit preference and
 * loads the row keyed by imagePath from the pointTB table. initViews then starts LoadImageTask to
 * decode the photo off the UI thread, and initGlView configures a DistanceOverlay from the loaded
 * values, calling updateLensPosition to derive ground depth and accuracy. Save and Done write the
 * overlay state back to the same row, then run SaveImageTask, which draws the screen over the
 * rotated full-size photo. The static imagePath, frameLayout and context2 are shared by the tasks
 * and the save and share paths.
 */
package com.easy.measure.dynamicphoto;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.config.SettingsLoader;
import app.log.ErrorLog;
import app.overlay.DistanceOverlay;
import app.overlay.PhotoSurfaceView;
import app.overlay.ScreenLayout;
import app.sensor.OrientationSensor;

import com.renravel.easymeasure.BaseActivity;
import com.renravel.easymeasure.EasyMeasure;
import com.renravel.easymeasure.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Locale;

public class DynamicPhotoEditing extends BaseActivity
        implements View.OnClickListener, OrientationSensor.OrientationListener, ScreenLayout {
    /**
     * Holds the photo surface and the overlays; saveImage draws its current content into a bitmap
     * to capture everything shown on screen.
     */
    public static FrameLayout frameLayout;
    /**
     * Set in onCreate before initViews starts LoadImageTask, whose background step reads the
     * internal files directory through it.
     */
    public static Context context2;
    static DecimalFormat pixelFormat = new DecimalFormat("0.0");
    /**
     * File name relative to the internal files directory; it is also the imageName key in pointTB
     * and the name of the exported PNG. It is filled in by loadPointsFromDb.
     */
    public static String imagePath;
    DecimalFormat degFormat = new DecimalFormat("0.00");
    /**
     * In centimetres: it is shown with a cm suffix and divided by 100 before it goes to the
     * overlay.
     */
    float lensHeight;
    float groundDistance;
    /**
     * Loaded once from the database and never reassigned, so undo always returns the overlay to
     * the state it had when the activity opened.
     */
    float accelX, accelY, accelZ, sqWidth, sqHeight, sideDistance;
    /**
     * Reused by each updatePointRecord call, which overwrites the same eight keys every time.
     */
    ContentValues contentValues = new ContentValues();
    ImageView lensTargetImage;
    ImageView gridDisplayImage;
    ImageView boxDisplayImage;
    ImageView unitChangeImage;
    ImageView zoomViewImage;
    ImageView undoButtonImage;
    ImageView shareButtonImage;
    ImageView photoImage;
    ImageView movingImage, movementImage, movementImage1, movementImage2;
    ImageView startVideoThumb;
    Button doneButton;
    Button saveButton;
    TextView lensHeightValueText;
    private TextView distanceValueText;
    private TextView accuracyText;
    private TextView rightDistanceText;
    private TextView topDistanceText;
    private DistanceOverlay glView;
    private boolean gridEnabled;
    private boolean boxEnabled;
    private WindowManager windowManager;
    /**
     * Read in SaveImageTask.onPostExecute to decide whether the activity closes after saving.
     */
    private boolean saveAndFinish = false;
    int screenHeight = 0;
    int screenWidth = 0;
    /**
     * Replaced by the screen height in initGlView; updateLensPosition divides the vertical touch
     * offset by it to get a fraction of the field of view.
     */
    public float pixelScale = 10f;
    float pi = 3.1415927f;
    /**
     * pi times 1/900, about 0.00349 rad or 0.2 degrees: the angular step used to estimate how much
     * ground one step covers.
     */
    float angleStep = pi * 0.0011111111f;
    /**
     * Treated as degrees: updateLensPosition multiplies it by the offset fraction and then
     * converts the result to radians.
     */
    float fieldOfView = 61.36f;

    /**
     * 0 and 2 use metric units, 1, 3 and 4 imperial units.
     */
    int unitHeight = 0;


    /**
     * Opened in loadPointsFromDb, used by updatePointRecord and closed in onDestroy.
     */
    SQLiteDatabase database;
    /**
     * Stays null until LoadImageTask decodes the photo; saveImage returns false and setSize does
     * nothing while it is null.
     */
    private PhotoSurfaceView cameraView;

    /**
     * Uses the app-specific external files directory when storage is mounted, otherwise internal
     * storage, with the same subfolder in both cases.
     */
    private String getSaveDirectory(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return context.getExternalFilesDir(null).getAbsolutePath() + "/EasyMeasure";
        } else {
            return context.getFilesDir().getAbsolutePath() + "/EasyMeasure";
        }
    }

    /**
     * Applies the same location rule as getSaveDirectory so the export folder exists. It reads the
     * context field, which initViews sets before onResume runs.
     */
    private void createAppDirectory() {
        String dirPath = "";
        // Check if SD card is present or not
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dirPath = context.getExternalFilesDir(null).getAbsolutePath() + "/EasyMeasure";
        } else {
            dirPath = context.getFilesDir().getAbsolutePath() + "/EasyMeasure";
        }
        File dir = new File(dirPath);

        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Must run after loadPointsFromDb because the lens height label and initGlView use the loaded
     * values. LoadImageTask is started before initGlView, but its onPostExecute runs later on the
     * UI thread, so glView exists by the time the task adds it.
     */
    private void initViews() {
        setContentView(R.layout.dynamicphotoediting);
        mainLayout = (RelativeLayout) findViewById(R.id.mainLayoutCalculations);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        bottomToolsLayout = (RelativeLayout) findViewById(R.id.bottombartools);
        topToolsLayout = (TableLayout) findViewById(R.id.topbartools);
        lensTargetImage = (ImageView) findViewById(R.id.lens_target);
        zoomViewImage = (ImageView) findViewById(R.id.zoomview);
        gridDisplayImage = (ImageView) findViewById(R.id.gridDisplay);
        boxDisplayImage = (ImageView) findViewById(R.id.boxDisplay);
        unitChangeImage = (ImageView) findViewById(R.id.unitChange);
        frameLayout = (FrameLayout) findViewById(R.id.frameLayoutCalLayout);
        gridLayout = (RelativeLayout) findViewById(R.id.gridLayout);
        doneButton = (Button) findViewById(R.id.dynamicDoneButton);
        saveButton = (Button) findViewById(R.id.dynamicSaveButton);
        undoButtonImage = (ImageView) findViewById(R.id.undoButton);
        shareButtonImage = (ImageView) findViewById(R.id.shareButton);
        lensHeightValueText = (TextView) findViewById(R.id.dynamicLensHeightVAlue);
        movingImage = (ImageView) findViewById(R.id.moving_tvdistance);
        distanceValueText = (TextView) findViewById(R.id.moving_tvdistancevalue);
        accuracyText = (TextView) findViewById(R.id.accuracyView);
        rightDistanceText = (TextView) findViewById(R.id.moving_tvDistanceRight);
        topDistanceText = (TextView) findViewById(R.id.moving_tvDistanceTop);
        movementImage = (ImageView) findViewById(R.id.movment);
        movementImage1 = (ImageView) findViewById(R.id.movment1);
        movementImage2 = (ImageView) findViewById(R.id.movment2);
        doneButton.setOnClickListener(doneClickListener);
        saveButton.setOnClickListener(saveClickListener);
        shareButtonImage.setOnClickListener(shareClickListener);
        unitChangeImage.setOnClickListener(unitClickListener);
        undoButtonImage.setOnClickListener(undoClickListener);


        // Shows the raw float, for example 150.0 cm.
        lensHeightValueText.setText(lensHeight + " cm");
        heightText = (TextView) findViewById(R.id.txt_hieght);
        photoImage = (ImageView) findViewById(R.id.imagephoto);

        startVideoThumb = (ImageView) findViewById(R.id.startVideoThumb);


        // getSaveDirectory callers and createAppDirectory depend on this field being set here.
        context = this;

        zoomViewImage.setVisibility(View.VISIBLE);

        // The touch is passed to the overlay with id 2. Returning true consumes the gesture, so
        // the move and up events keep arriving at this listener.
        movementImage.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                glView.handleTouch(2, event);
                ErrorLog.logMessage("MovementImage Touch");

                return true;
            }
        });
        // The same forwarding as above, but with id 1 for the distance label.
        distanceValueText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                glView.handleTouch(1, event);
                ErrorLog.logMessage("MovementImageText Touch");

                return true;
            }
        });
        new LoadImageTask().execute();
        initGlView();
        movingImage = (ImageView) findViewById(R.id.moving_tvdistance);


        txtView2 = (TextView) findViewById(R.id.txtView2);


        lensTargetImage.setVisibility(View.VISIBLE);
    }

    /**
     * Returns true once the PNG is written.
     */
    private boolean saveImage() {
        if (cameraView == null) {
            return false;
        }
        // Captures the on-screen frame, meaning the photo plus all overlays, at the size of the
        // layout.
        Bitmap bitmap = Bitmap.createBitmap(frameLayout.getWidth(), frameLayout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        frameLayout.draw(canvas);
        BitmapFactory.Options options = new BitmapFactory.Options();
        String distance = distanceValueText.getText().toString();
        Date dt = new Date();
        String temp = imagePath;
        try {
            Log.d("TAG", "Save image " + imagePath);
            // Decodes the full-resolution original from internal storage again instead of reusing
            // the scaled on-screen copy.
            Bitmap photo = BitmapFactory.decodeFile(new File(this.getFilesDir() + "/" + imagePath).toString(), options);
            try {
                String folderPath = getSaveDirectory(context);
                File oldExport = new File(folderPath + imagePath);
                oldExport.delete();
            } catch (Exception ex) {
                ErrorLog.logException(ex);
            }

            Matrix matrix = new Matrix();
            // Width and height are swapped because the photo is rotated 90 degrees further down.
            int photoHeight = photo.getWidth();
            int photoWidth = photo.getHeight();
            int screenHeight = bitmap.getHeight();
            int screenWidth = bitmap.getWidth();
            float scaleX = (float) screenHeight / (float) photoHeight;
            float scaleY = (float) screenWidth / (float) photoWidth;
            float scale = 0f;
            // The larger ratio is chosen so the rotated photo covers the screen in both
            // directions. For example, with a 4000x3000 photo and a 1080x1920 screen: scaleX =
            // 1920/4000 = 0.48 and scaleY = 1080/3000 = 0.36, so the scale is 0.48 and the scaled
            // image is 1920x1440.
            if (scaleY > scaleX)
                scale = scaleY;
            else
                scale = scaleX;
            matrix.postScale(scale, scale);
            Bitmap scaledImage = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
            // Drops the local reference to the decoded original once the scaled copy exists.
            photo = null;
            // These are centred crop offsets. In the example, newwidth = |1920-1920|/2 = 0 and x =
            // |1080-1440|/2 = 180, so a 1920x1080 region starting at (0,180) is cut out and
            // rotated to 1080x1920.
            int newwidth = Math.abs(screenHeight - scaledImage.getWidth()) / 2;
            int x = Math.abs(screenWidth - scaledImage.getHeight()) / 2;
            Log.d("TAG", "HeightPhoto:" + photoWidth + " and HeightScreen" + screenWidth);
            Log.d("TAG", "WidthPhoto:" + photoHeight + " and WidthScreen" + screenHeight);
            Log.d("TAG", "Newwidth:" + screenHeight + " and resizedBitmap.getWidth" + scaledImage.getWidth() + "  x" + newwidth);
            Matrix newmatrix = new Matrix();
            newmatrix.postRotate(90);
            // The crop is rotated 90 degrees and copied as a mutable RGB_565 bitmap so that a
            // Canvas can draw the overlay capture onto it at the origin.
            Bitmap output_Bitmap = Bitmap.createBitmap(scaledImage, newwidth, x, screenHeight, screenWidth, newmatrix, true).copy(Bitmap.Config.RGB_565, true);
            scaledImage = null;
            canvas = new Canvas(output_Bitmap);
            Matrix sclmatrix = new Matrix();
            canvas.drawBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), sclmatrix, true), 0, 0, new Paint());
            bitmap = null;

            // The dialog does not stop the save; the method carries on to the directory that
            // getSaveDirectory picks, which is internal storage in this case.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                // This runs in the background task; the dialog is shown on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showNoSdDialog();
                    }
                });


            final String pathDetermined = getSaveDirectory(context);
            File path_determined = new File(pathDetermined);
            if (!path_determined.exists()) {
                path_determined.mkdirs();
            }
            // The export keeps the same file name as the source image, taken from the copy made in
            // temp.
            savedFile = new File(pathDetermined, temp);

            try {
                FileOutputStream fileOutputStream = new FileOutputStream(savedFile);
                try {
                    // PNG is lossless, and Android ignores the quality value for this format.
                    output_Bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    fileOutputStream.flush();
                } finally {
                    fileOutputStream.close();
                }
                // Lets the media scanner index the new file.
                MediaScannerConnection.scanFile(this, new String[]{savedFile.toString()},
                        null, null);
                return true;
            } catch (FileNotFoundException e) {
                ErrorLog.logException(e);
            } catch (IOException e) {
                ErrorLog.logException(e);
            }
        } catch (OutOfMemoryError outOfMemoryError) {
            ErrorLog.logMessage("OOM : " + outOfMemoryError.getMessage());
        }
        return false;
    }





    /**
     * Builds an ACTION_SEND intent with a subject and a link text, and attaches the exported PNG
     * from the save folder. Sharing therefore sends whatever saveImage last wrote for this image
     * name.
     */
    private void shareImage() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/*");
        Uri uri = Uri
                .parse("https://play.google.com/store/apps/details?id=com.renravel.easymeasure&hl=en");
        intent.putExtra(Intent.EXTRA_TEXT, android.text.Html
                .fromHtml("Hi! I used the app EasyMeasure and measured this dimension with my camera: Try it as well: <a href=\""
                        + uri
                        + "\">https://play.google.com/store/apps/details?id=com.renravel.easymeasure&hl=en</a>"));
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "EasyMeasure Measurement");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, android.text.Html
                .fromHtml("Hi! I used the app EasyMeasure and measured this dimension with my camera: Try it as well: <a href=\""
                        + uri
                        + "\">https://play.google.com/store/apps/details?id=com.renravel.easymeasure&hl=en</a>"));
        try {
            String folderPath = getSaveDirectory(context);
            File sharedFile = new File(folderPath, imagePath);
            ErrorLog.logMessage("sharedFile : " + sharedFile.getAbsolutePath());
            // The authority must match the provider declared in the manifest, and FileProvider
            // throws if the file lies outside its configured paths. That exception is logged here.
            uri = FileProvider.getUriForFile(this, "com.renravel.easymeasure.fileProvider", sharedFile);
            // Lets the receiving app read the content URI without holding storage permission.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception e) {
            ErrorLog.logException(e);
        }

        intent.putExtra(Intent.EXTRA_STREAM, uri);

        startActivity(Intent.createChooser(intent, null));
    }

    private void setClickListeners() {
        gridDisplayImage.setOnClickListener(this);
        boxDisplayImage.setOnClickListener(this);
    }

    /**
     * Takes a length in centimetres, rounds it up to a coarse bucket, picks a small or large unit,
     * pushes the value and label to the overlay, and returns the label. Each bucket equals the
     * upper bound of its range, so the next line's strict > test leaves it alone. Imperial
     * example: 3 cm becomes 1.18 in, then bucket 6, giving "Accuracy  6 in". Metric example: 120
     * cm becomes 500, then 5, giving "Accuracy  5 m".
     */
    private String formatAccuracy(float distance) {
        boolean isFeetOrInches = ((unitHeight == 1) | (unitHeight == 3));
        boolean isYards = ((unitHeight == 4));
        String unitUsed;

        if (isFeetOrInches | isYards) {
            // Converts centimetres to inches; both imperial modes, feet/inches and yards, use inch
            // buckets.
            distance = distance * 0.39370078f;
            if (distance <= 1) distance = 1;
            distance = distance > 1 & distance <= 6 ? 6 : distance;
            distance = distance > 6 & distance <= 12 ? 12 : distance;
            distance = distance > 12 & distance <= 60 ? 60 : distance;
            distance = distance > 60 & distance <= 120 ? 120 : distance;
            distance = distance > 120 & distance <= 600 ? 600 : distance;
            distance = distance > 600 & distance <= 1200 ? 1200 : distance;
            distance = distance > 1200 ? 6000 : distance;
            // A bucket of 12 in or more is shown in feet, so 60 in is shown as 5 ft.
            if (distance < 11.5) {
                glView.setUnitChange(0);
                unitUsed = " in";
            } else {
                distance = distance / 12f;
                glView.setUnitChange(1);
                unitUsed = " ft";
            }
        } else {
            if (distance <= 1) distance = 1;
            distance = distance > 1 & distance <= 5 ? 5 : distance;
            distance = distance > 5 & distance <= 10 ? 10 : distance;
            distance = distance > 10 & distance <= 50 ? 50 : distance;
            distance = distance > 50 & distance <= 100 ? 100 : distance;
            distance = distance > 100 & distance <= 500 ? 500 : distance;
            distance = distance > 500 & distance <= 1000 ? 1000 : distance;
            distance = distance > 1000 & distance <= 5000 ? 5000 : distance;
            distance = distance > 5000 ? 10000 : distance;
            // Buckets of 100 cm and above are converted to metres, so 100 cm is shown as 1 m.
            if (distance < 99) {
                glView.setUnitChange(0);
                unitUsed = " cm";
            } else {
                distance = distance * .01f;
                glView.setUnitChange(1);
                unitUsed = " m";
            }
        }


        glView.setAccuracy(distance);

        // The %3.0f format drops decimals and pads the number to three characters after the word
        // Accuracy.
        String displayText = String.format("%s%3.0f%s", "Accuracy", distance, unitUsed);
        glView.setAccuryText(displayText);
        return displayText;
    }

    /**
     * Saves the record, then exports and closes the activity once SaveImageTask reports back.
     */
    View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updatePointRecord();
            saveAndFinish = true;
            new SaveImageTask().execute();
        }
    };

    /**
     * Writes the overlay's current side distance, ground depth and corner size to the row whose
     * imageName matches imagePath. These are the same columns loadPointsFromDb reads, so the next
     * opening restores this state. The accel and lens height values are the ones loaded at start.
     */
    public void updatePointRecord() {
        contentValues.put("accelX", accelX);
        contentValues.put("accelY", accelY);
        contentValues.put("accelZ", accelZ);
        contentValues.put("SideDistance", glView.centerX);
        contentValues.put("ConstanceGroundDistance", glView.groundDepth);
        contentValues.put("sqwidth", glView.cornerWidth);
        contentValues.put("sqheight", glView.cornerHeight);
        contentValues.put("lensHeight", lensHeight);

        String whereCls = "imageName=?";
        String[] whereArg = new String[]{imagePath};
        long rowID;
        rowID = database.update("pointTB", contentValues, whereCls, whereArg);

        String status = rowID != -1 ? "Updated Successfully" : "Updation Failed";
        ErrorLog.logMessage(status);
    }

    /**
     * Same as Done, but the activity stays open after the save.
     */
    View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updatePointRecord();
            saveAndFinish = false;
            new SaveImageTask().execute();
        }
    };

    View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            shareImage();
            handler.post(refreshTask);
        }
    };

    /**
     * Cycles the unit mode 0, 2, 1, 3, 4 and back to 0. The flag "bool" is true for the metric
     * modes 0 and 2. commit writes synchronously, and onCreate reads unitHeight back from the same
     * store. The accuracy label keeps its old unit until formatAccuracy runs again.
     */
    View.OnClickListener unitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SharedPreferences.Editor edit = prefs.edit();
            if (unitHeight == 0) {
                unitHeight = 2;
                edit.putBoolean("bool", true);
            } else if (unitHeight == 2) {
                unitHeight = 1;
                edit.putBoolean("bool", false);
            } else if (unitHeight == 1) {
                unitHeight = 3;
                edit.putBoolean("bool", false);
            } else if (unitHeight == 3) {
                unitHeight = 4;
                edit.putBoolean("bool", false);
            } else if (unitHeight == 4) {
                unitHeight = 0;
                edit.putBoolean("bool", true);
            }
            glView.setUnitHeight(unitHeight);
            edit.putInt("unitHeight", unitHeight);
            edit.commit();
        }
    };

    /**
     * Restores the overlay to the values loaded at start, repeating initGlView's sequence except
     * for the display mode and the toggles.
     */
    View.OnClickListener undoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            glView.setGroundDistance(groundDistance);
            glView.setAccelX(accelX);
            glView.setAccelY(accelY);
            glView.setAccelZ(accelZ);
            glView.centerX = sideDistance;
            glView.cornerWidth = sqWidth;
            glView.cornerHeight = sqHeight;
            glView.dynamicMode = true;
            glView.setLensHeight(lensHeight / 100);
            updateLensPosition();
            glView.setGroundDistance(groundDistance);
        }
    };

    /**
     * Combines the stored tilt with the vertical touch offset into a downward viewing angle, then
     * derives ground depth and accuracy from it. Nothing changes when the angle is 80 degrees or
     * more.
     */
    public void updateLensPosition() {
        float touchOffsetY = 0;
        // The touch offset counts only inside the range (-pixelScale/2, pixelScale/2 - 150);
        // outside it the tilt alone is used.
        if (glView.touchOffsetY > -pixelScale / 2 & glView.touchOffsetY < pixelScale / 2 - 150)
            touchOffsetY = glView.touchOffsetY;


        // Offset in degrees. For example, a screen height of 1920 and an offset of 192 give 0.1 ×
        // 61.36 = 6.136 degrees.
        float offset = touchOffsetY / pixelScale * fieldOfView;
        // Treats -accelZ as the sine of the tilt; Math.asin returns NaN outside [-1, 1].
        double asin = Math.asin(-accelZ);
        float angle = (float) (asin + offset / 180 * pi);


        if ((angle / Math.PI * 180) < 80) {
            // Depth equals lensHeight × tan(90° - angle). For example, 150 cm at 30 degrees gives
            // 150 × 1.732 ≈ 259.8 cm, which is passed as 2.598.
            float groundDepth = (float) (lensHeight * Math.tan(pi * 0.5f - angle));
            // The ground covered by one angleStep beyond the target. At 150 cm and 30 degrees this
            // is about 150 × 4 × 0.00349 ≈ 2.09 cm, which falls in the 5 cm accuracy bucket.
            float cornerHeight = (float) (lensHeight * (Math.tan(pi * 0.5f - angle + angleStep) - Math.tan(pi * 0.5f - angle)));
            // When the angle is no larger than one step, meaning the camera is near level or
            // pointing up, the ground distance is set to 1000 and the accuracy is not updated.
            if (angle - angleStep > 0) {
                formatAccuracy(cornerHeight);
                glView.setAccelX(accelX);
                glView.setAccelY(accelY);
                glView.setAccelZ(accelZ);
                glView.setGroundDistance(groundDepth / 100f);
            } else {
                glView.setAccelX(accelX);
                glView.setAccelY(accelY);
                glView.setAccelZ(accelZ);
                glView.setGroundDistance(1000);
            }

        }
    }

    /**
     * The launching intent must carry "CurrentImagePath"; that read is outside the try. If there
     * is no matching row, or if an exception is logged, every measurement field keeps its default
     * of 0. The database stays open for updatePointRecord.
     */
    public void loadPointsFromDb() {
        imagePath = getIntent().getExtras().getString("CurrentImagePath");
        try {
            database = openOrCreateDatabase("PointsDB", SQLiteDatabase.CREATE_IF_NECESSARY, null);
            String query = "select * from pointTB where imageName=?";
            Cursor cursor = database.rawQuery(query, new String[]{imagePath});
            if (cursor.getCount() != 0 && cursor != null) {
                cursor.moveToFirst();
                accelX = cursor.getFloat(cursor.getColumnIndex("accelX"));
                accelY = cursor.getFloat(cursor.getColumnIndex("accelY"));
                accelZ = cursor.getFloat(cursor.getColumnIndex("accelZ"));
                sqWidth = cursor.getFloat(cursor.getColumnIndex("sqwidth"));
                sqHeight = cursor.getFloat(cursor.getColumnIndex("sqheight"));
                sideDistance = cursor.getFloat(cursor.getColumnIndex("SideDistance"));
                groundDistance = cursor.getFloat(cursor.getColumnIndex("ConstanceGroundDistance"));
                lensHeight = cursor.getFloat(cursor.getColumnIndex("lensHeight"));
                ErrorLog.logMessage("Dynamic DB Values : " + accelX + "-" + accelY + "-" + accelZ + "-" + sideDistance + " ,G: " + groundDistance + " .w:" + sqWidth + " ,H: " + sqHeight + "-" + lensHeight);
            }
            cursor.close();
        } catch (Exception ex) {
            ErrorLog.logException(ex);
        }
    }

    /**
     * Creates the overlay, sizes it to the screen, feeds it the loaded values and derives its
     * initial lens position. It must run after loadPointsFromDb and after gridLayout is found.
     */
    void initGlView() {
        ErrorLog.logMessage("DynamicPhotoEditing: InitG");
        SettingsLoader.loadSettings(this);
        SettingsLoader.displayMetrics = new DisplayMetrics();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(SettingsLoader.displayMetrics);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        glView = new DistanceOverlay(this, true);
        glView.host = DynamicPhotoEditing.this;
        glView.setZOrderMediaOverlay(true);

        Point sizePoint = getScreenSize();
        screenHeight = sizePoint.y;
        screenWidth = sizePoint.x;

        // Makes vertical touch offsets in updateLensPosition a fraction of the screen height.
        pixelScale = screenHeight;
        glView.screenWidth = screenWidth;
        glView.screenHeight = screenHeight;

        gridLayout.setVisibility(View.VISIBLE);
        glView.setGroundDistance(groundDistance);
        glView.setAccelX(accelX);
        glView.setAccelY(accelY);
        glView.setAccelZ(accelZ);
        glView.setUnitHeight(unitHeight);


        float xa = accelX, ya = accelY, za = accelZ;
        if (xa < 0) xa *= -1;
        if (ya < 0) ya *= -1;

        // The dominant horizontal axis picks the mode: |accelX| larger gives 1 if accelX is
        // negative, else 0. Otherwise, including ties, accelY below 0 gives 2 and anything else
        // keeps 3. For example, accelX -0.8 and accelY 0.2 give 1.
        int displayMode = 3;
        if (xa > ya) {
            if (accelX < 0) displayMode = 1;
            else displayMode = 0;
        } else {
            if (accelY < 0) displayMode = 2;
        }

        glView.displayMode = displayMode;
        glView.centerX = sideDistance;
        glView.cornerWidth = sqWidth;
        glView.cornerHeight = sqHeight;
        glView.dynamicMode = true;
        glView.setLensHeight(lensHeight / 100);
        // Must follow setLensHeight and the accel setters; the next line then restores the stored
        // ground distance it overwrites.
        updateLensPosition();
        glView.setGroundDistance(groundDistance);

        // The grid starts on and the box off; LoadImageTask switches the box on once the photo is
        // shown.
        gridEnabled = true;
        boxEnabled = false;
        updateToggleButtons();

        ErrorLog.logMessage("Dynamic DB Values2 : " + accelX + "-" + accelY + "-" + accelZ + "-" +
                sideDistance + "-" + groundDistance + "-" + sqWidth + "-" + sqHeight + "-" + lensHeight);
    }

    /**
     * Shows a modal notice, then centres its title and message. The lookups happen after show()
     * because the dialog's views are created then.
     */
    public void showNoSdDialog() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this,
                AlertDialog.THEME_HOLO_LIGHT);
        builder.setInverseBackgroundForced(true);
        builder.setTitle("Alert")
                .setMessage("No SD card found to save image.\nPlease insert image card")
                .setCancelable(false)
                .setPositiveButton
                        ("Ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

        AlertDialog alert = builder.create();
        alert.show();
        handler.post(refreshTask);
        int titleId = getResources().getIdentifier("alertTitle", "id", "android");
        TextView titleView = (TextView) alert.findViewById(titleId);
        TextView textView = (TextView) alert.findViewById((android.R.id.message));
        textView.setTextSize(14);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
    }

    /**
     * Live orientation is not used here; the tilt comes from the stored record instead.
     */
    @Override
    public void onOrientation(float[] values) {

    }

    /**
     * These ScreenLayout getters tell the overlay which views to use: header is the right-distance
     * text, footer the distance value, hint the accuracy and status the top distance.
     */
    @Override
    public TextView getHeaderText() {
        return rightDistanceText;
    }

    @Override
    public TextView getFooterText() {
        return distanceValueText;
    }

    @Override
    public TextView getHintText() {
        return accuracyText;
    }

    /**
     * Returns the display size, subtracting the status bar height from y only when the bar is
     * taller than dpToPx(24). Otherwise the full display height is kept.
     */
    @Override
    public Point getScreenSize() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");

        int statusBarHeight = 0;
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            if (statusBarHeight > EasyMeasure.dpToPx(24)) size.y -= statusBarHeight;
        }

        ErrorLog.logMessage("Display Size : Width" + size.x + " Height :" + size.y);
        return size;
    }

    @Override
    public TextView getStatusText() {
        return topDistanceText;
    }

    /**
     * Shows a progress dialog, runs saveImage on the background thread, then on the UI thread
     * dismisses the dialog, shows the result message and finishes if saveAndFinish is set.
     */
    class SaveImageTask extends AsyncTask<Void, String, String> {
        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(Void... voids) {
            // The result is the message shown once the task is done.
            return saveImage() ? "Saved successfully" : "Saving failed";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            handler.post(refreshTask);
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
            if (saveAndFinish) finish();
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(DynamicPhotoEditing.this, "Please Wait...", "Image is saving");
        }
    }

    /**
     * Decodes the photo from internal storage and rotates it 90 degrees off the UI thread. A
     * missing file returns null, which leads to a "File Not Found" toast and no surface or
     * overlay.
     */
    class LoadImageTask extends AsyncTask<Void, Integer, Bitmap> {
        ProgressDialog progressDialog;
        String TAG = LoadImageTask.class.getSimpleName();

        @Override
        protected Bitmap doInBackground(Void... voids) {
            Log.d(TAG + " DoINBackGround", "On doInBackground...");
            Log.d("TAG", "Loading image " + imagePath);
            File file = new File(context2.getFilesDir() + "/" + imagePath);
            Bitmap bitmap = null;
            if (file.isFile()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                bitmap = BitmapFactory.decodeFile(file.toString(), options);
                Matrix m = new Matrix();
                m.postRotate(90);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            Log.d(TAG + " onPostExecute", bitmap + "");
            if (bitmap != null) {
                cameraView = new PhotoSurfaceView(DynamicPhotoEditing.this, imagePath, bitmap);
                // Index 0 places the photo surface underneath the other children of the frame.
                frameLayout.addView(cameraView, 0);
                // A view can have only one parent, so clearing gridLayout avoids the
                // IllegalStateException that re-adding glView would throw.
                if (gridLayout != null) {
                    gridLayout.removeAllViews();
                }
                gridLayout.addView(glView);
                boxEnabled = true;
                updateToggleButtons();
            } else {
                Toast.makeText(context2, "File Not Found..", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG + " PreExceute", "On pre Exceute......");
            progressDialog = ProgressDialog.show(DynamicPhotoEditing.this, "Please Wait...", "Image is loading");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only the grid and box buttons toggle; any other id returns without refreshing the icons.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.gridDisplay:
                gridEnabled = !gridEnabled;
                break;
            case R.id.boxDisplay:
                boxEnabled = !boxEnabled;
                break;
            default:
                return;
        }
        updateToggleButtons();
    }

    /**
     * The order matters: the unit preference, with a locale default, comes first, then the
     * database load sets imagePath and the stored values. context2 is set next, and only then does
     * initViews use them all.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the VM policy with an empty one.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        // A separate named store from the default preferences loaded in initViews; unitHeight
        // lives here.
        prefs = getSharedPreferences("easymeasure", 0);
        unitHeight = prefs.getInt("unitHeight", getDefaultUnitHeight());
        loadPointsFromDb();
        context2 = this;
        initViews();
        setClickListeners();
    }

    /**
     * Hides the top toolbar and pauses the overlay; onResume reverses both and makes sure the
     * export folder exists.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (topToolsLayout != null) {
            topToolsLayout.setVisibility(View.INVISIBLE);
        }
        if (glView != null) {
            glView.onPause();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (glView != null) {
            glView.onResume();
        }
        Log.e("Onresume", "called");
        if (topToolsLayout != null) {
            topToolsLayout.setVisibility(View.VISIBLE);
        }
        createAppDirectory();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Closed before super so the connection opened in loadPointsFromDb is released with the
        // activity.
        if (database != null) {
            database.close();
        }
        super.onDestroy();
    }


    @Override
    public ImageView getPreviewImage() {
        return movingImage;
    }

    /**
     * Shows a 50x50 crop of the scaled photo centred on (xpos, ypos) in the zoom view. Near an
     * edge, for example xpos 10, which gives x = -15, createBitmap throws; the exception is logged
     * and the previous zoom image stays.
     */
    @Override
    public void setSize(int xpos, int ypos) {
        try {
            if (cameraView != null) {
                Bitmap bitmap = Bitmap.createBitmap(cameraView.scaledPhoto, xpos - 25, ypos - 25, 50, 50, null, true);
                zoomViewImage.setImageBitmap(bitmap);
            }
        } catch (Exception ex) {
            ErrorLog.logException(ex);
        }
    }


    @Override
    public ImageView getOverlayImage() {
        return movementImage;
    }

    /**
     * Locks the surface canvas, draws the photo and posts the canvas in finally only if it was
     * locked. While cameraView is null the NullPointerException is swallowed and nothing is drawn.
     */
    @Override
    public void refresh() {
        ErrorLog.logMessage("CANVAS Draw DRAWING3....");
        Canvas canvas = null;
        try {
            canvas = cameraView.getHolder().lockCanvas();
            synchronized (cameraView.getHolder()) {
                if (canvas != null)
                    cameraView.drawPhoto(canvas);
            }
        } catch (NullPointerException pe) {
        } catch (Exception e) {
        } finally {
            if (canvas != null)
                cameraView.getHolder().unlockCanvasAndPost(canvas);
        }
    }

    @Override
    public ImageView getIconImage() {
        return lensTargetImage;
    }

    /**
     * Syncs both button icons with the flags and passes the flags to the overlay, so glView must
     * already exist.
     */
    public void updateToggleButtons() {
        gridDisplayImage.setImageResource(gridEnabled ? R.drawable.gridbuttonon : R.drawable.gridbuttonoff);
        boxDisplayImage.setImageResource(!boxEnabled ? R.drawable.boxbuttonoff : R.drawable.boxbuttonon);

        glView.setDisplayFlags(gridEnabled, boxEnabled);
    }

    /**
     * Returns the imperial mode 1 for the three listed locale countries and metric 0 for all
     * others.
     */
    public int getDefaultUnitHeight() {
        String country = Locale.getDefault().getCountry();
        if ("US".equals(country)) return 1;
        if ("LR".equals(country)) return 1;
        if ("MM".equals(country)) return 1;
        return 0;
    }
    /**
     * Set by saveImage to the last export target.
     */
    File savedFile;
    private TextView heightText;
    TextView txtView2;
    RelativeLayout mainLayout, gridLayout, bottomToolsLayout;
    SharedPreferences preferences;
    TableLayout topToolsLayout;
    private Context context;
    SharedPreferences prefs;
}
