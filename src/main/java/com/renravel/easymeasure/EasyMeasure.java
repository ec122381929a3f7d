/*
 * Runs a camera measuring screen: accelerometer tilt, the field of view, the marker's screen
 * offset and a user-set lens height become a ground distance and an accuracy label, which a
 * DistanceOverlay draws over the live preview. onCreate reads preferences, opens the points
 * database and builds the layout. onResume restores slider, unit and field-of-view state and
 * recreates the preview that onPause removes. Pausing keeps a still frame. Capturing draws the
 * preview container into a bitmap, and a background task merges it with the photo and saves it,
 * plus a raw copy and a database row in restore mode 1.
 */
package com.renravel.easymeasure;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import app.config.SettingsLoader;
import app.log.ErrorLog;
import app.overlay.DistanceOverlay;
import app.overlay.IntroPrefs;
import app.overlay.PlaybackProgressTask;
import app.overlay.ScreenLayout;
import app.sensor.OrientationSensor;

import com.easy.measure.dynamicphoto.DynamicPhotos;
import com.easy.measure.views.CameraPreview;
import com.easy.measure.views.VerticalSeekBar;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.pushwoosh.Pushwoosh;

import e.a.a.a.a.d_2;

import util.math.geometry.calc.DistanceCalculator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the ScreenLayout host handed to the overlay, as the accelerometer and orientation
 * listener, and as the single click handler for the toolbar, intro and dismiss controls.
 */
public class EasyMeasure extends BaseActivity implements View.OnClickListener, OrientationSensor.OrientationListener, ScreenLayout, SensorEventListener {
    /**
     * Static so the camera callbacks and SaveImageTask can reach the current preview. It is set to
     * null whenever the preview view is removed, and a new CameraPreview is created on resume,
     * after a save or when leaving pause.
     */
    public static CameraPreview cameraView;
    public static TextView heightText;
    /**
     * Holds the preview at child index 0. photoCallback and the capture button draw this whole
     * container, overlay views included, into the bitmap that is laid over the saved photo.
     */
    public static FrameLayout cameraContainer;
    /**
     * Collects the save folder and any exception messages from saveMeasurement for the failure
     * dialog. It is reset to empty at the start of each save.
     */
    public static String statusLog;
    /**
     * Passed to the OrientationSensor constructor in setupMeasureView.
     */
    private static int sensorDelay = 10;
    protected Camera.Parameters cameraParameters;
    VideoView introVideo;
    ImageView playButton;
    ImageView videoThumb;
    ContentValues rowValues;
    SQLiteDatabase database;
    /**
     * JPEG bytes of the frame taken when the preview was paused. While non-null, capture saves
     * this frame instead of taking a new picture. It is cleared on each pause toggle and after a
     * save.
     */
    byte[] pendingPhoto;
    ProgressDialog progressDialog;
    VerticalSeekBar heightSeekBar;
    ImageView zoomButton;
    ImageView zoomView;
    ImageView lensTarget;
    ImageView gridButton;
    ImageView boxButton;
    ImageView flashButton;
    ImageView captureButton;
    ImageView pauseButton;
    ImageView unitChangeButton;
    ImageView settingsButton;
    ImageView movingDistanceImage;
    ImageView movementImage;
    RelativeLayout calculationLayout;
    LinearLayout admobLayout;
    TableLayout topBar;
    LinearLayout bottomBar;
    RelativeLayout gridLayout;
    LinearLayout sliderLayout;
    private AbsoluteLayout mainLayout;
    AbsoluteLayout mainAbsLayout;
    LinearLayout bottomAdLayout;
    AlertDialog.Builder alertBuilder;
    SharedPreferences prefs;
    int screenHeightPx = 0;
    int yDpi = 0;
    int screenWidthPx = 0;
    private DistanceCalculator distanceCalculator;
    private DistanceOverlay measureView;
    private WindowManager windowManager;
    private OrientationSensor tracker;
    /**
     * Low-pass state. It starts at zero, so the first event differs in length by about 9.8 and
     * gets the largest weight, 0.3, pulling the state quickly toward gravity.
     */
    float[] smoothedAccel = {0.0F, 0.0F, 0.0F};
    /**
     * Filtered acceleration in units of g, divided by 9.80665. X and Z are sign-flipped after the
     * remapping.
     */
    public float accelX;
    public float accelY;
    public float accelZ;
    /**
     * Seek bar maximum applied briefly at the start of each drag, before the stored maximum
     * replaces it.
     */
    public int defaultMax = 20;
    ImageView movementImage1;
    ImageView movementImage2;
    SeekBar videoSeekBar;
    TextView videoTimeText;
    /**
     * False while paused. onSensorChanged then stops refreshing the filtered acceleration, so the
     * overlay keeps the tilt from the moment of pausing.
     */
    boolean previewRunning = true;
    /**
     * Cleared after the first preview frame has read the camera's view angles.
     */
    boolean needsFovRead = true;
    /**
     * Usable screen height in pixels as a float, set from getScreenSize in setupMeasureView.
     */
    public float screenHeightF = 10.0F;
    /**
     * Marker offset from screen center in pixels. It starts at one sixth of the screen height (two
     * thirds minus one half) and then follows the overlay's touchOffsetY while that stays within
     * range.
     */
    float verticalOffset = 0.0F;
    /**
     * Scale and bias applied to accelZ inside asin in onSensorChanged. With 1 and 0 the tilt is
     * used exactly as measured.
     */
    float accelScale = 1.0F;
    float accelBias = 0.0F;
    /**
     * Lens height in centimeters, copied from sliderValue by updateLensHeightDisplay. The ground
     * distance grows linearly with it.
     */
    float lensHeightCm = 0.0F;
    /**
     * Last computed ground distance in centimeters. The overlay receives it divided by 100.
     */
    float groundDistance = 0.0F;
    float pi = (float) Math.PI;
    /**
     * pi times 0.0011111 is about pi/900 rad, which is 0.2 degrees. The accuracy is the change in
     * distance when the viewing angle shifts by this much.
     */
    float angleTolerance = this.pi * 0.0011111111F;
    /**
     * Lower bound for the height slider. It is truncated to 10 when assigned to the seek bar's
     * minValue.
     */
    float minSliderValue = 10.5F;
    /**
     * Camera field of view in degrees. A stored 'degree' preference overrides the value read from
     * the camera.
     */
    float fovDegrees = 60.0F;
    private int lineCount;
    private Context context;
    private boolean updatingSlider;
    private boolean zoomOn;
    private boolean boxEnabled = true;
    private boolean sensorPaused = false;
    private float phoneHeight = 1.6F;
    /**
     * Mode 0 loads and shows interstitials and sends box and upgrade taps to the upgrade screen.
     * Mode 1 hides ads, allows the box, opens DynamicPhotos, and keeps raw captures with database
     * rows. The value is re-read from the 'restore' preference in several places.
     */
    private int restoreMode;
    /**
     * Lens height in centimeters, as set by the slider or restored from preferences.
     */
    private float sliderValue = 0.0F;
    private float sideLength;
    private boolean gridOn = true;
    private boolean boxDisplayOn = true;
    /**
     * Display rotation, 0 to 3, read once in onCreate. It picks the row of the table in
     * remapSensorValues.
     */
    private int rotation = 0;
    private AdView adView = null;
    private InterstitialAd interstitialAd;
    private RelativeLayout videoLayout;
    private Button dismissButton;
    private RelativeLayout dismissLayout;
    private Button startMeasureButton;
    private CheckBox doNotShowCheckBox;
    SensorManager sensorManager;
    Sensor accelerometer;
    float heightInMeter = 0.0F;
    boolean flashOn = false;
    private TextView distanceText;
    private TextView accuracyText;
    private TextView topDistanceText;
    private TextView rightDistanceText;
    /**
     * Gates the interstitial in onResume. Permission requests, their results and the start button
     * clear it, so the resume that follows shows no ad. onResume sets it back to true after its ad
     * check.
     */
    private boolean permissionGranted;
    private boolean boolPreference;
    /**
     * Accelerometer values remapped to the display rotation, before filtering. The array is
     * allocated in the constructor.
     */
    float[] rawAccel;
    /**
     * Counts taps on the unit button. It is only ever incremented.
     */
    int unitClickCount;
    /**
     * Display unit code: 0 is centimeters, 2 is meters, and 1, 3 and 4 are feet and inches.
     * cycleUnit steps through 0, 2, 1, 3, 4 and back to 0.
     */
    int unitHeight;
    Camera.ShutterCallback shutterCallback;
    Camera.PictureCallback emptyPictureCallback;
    Camera.PictureCallback photoCallback;
    Camera.PictureCallback stopPreviewCallback;
    ImageButton upgradeButton;
    /**
     * File of the most recent save attempt. onPostExecute checks whether it exists to choose the
     * success or the failure dialog, and shareImage streams it.
     */
    public File savedImageFile;

    /**
     * Builds the four camera callbacks once per activity. The shutter callback and the raw-data
     * callback do nothing and only fill takePicture's argument slots.
     */
    public EasyMeasure() {
        this.rawAccel = new float[3];
        this.unitClickCount = 0;
        this.unitHeight = 0;
        this.shutterCallback = new Camera.ShutterCallback() {
            @Override
            public void onShutter() {
            }
        };


        this.emptyPictureCallback = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
            }
        };

        this.photoCallback = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // Renders the container's views into an ARGB bitmap on the main thread, then hands
                // that bitmap and the JPEG bytes to a background save.
                View content = EasyMeasure.cameraContainer;
                Bitmap capture = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(capture);
                content.draw(canvas);
                new SaveImageTask(capture).execute(data);
            }
        };

        this.stopPreviewCallback = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // Keeps the frame for a later capture and stops the preview, so the paused image
                // stays on screen.
                pendingPhoto = data;
                if (CameraPreview.camera != null) {
                    CameraPreview.camera.stopPreview();
                }
            }
        };

    }

    /**
     * The display rotation, 0 to 3, selects a row of the table. Each row gives the signs for earth
     * X and Y and which device axis feeds each; Z passes through unchanged. For rotation 0, X is
     * device X and Y is minus device Y. For rotation 1, X is minus device Y and Y is minus device
     * X. A rotation outside 0 to 3 throws ArrayIndexOutOfBoundsException.
     */
    static void remapSensorValues(int rotation, float[] devValues, float[] accelEarth) {
        // Remapping phone values
        int[][] coordinateMap =
                new int[][]{
                        {1, -1, 0, 1},
                        {-1, -1, 1, 0},
                        {-1, 1, 0, 1},
                        {1, 1, 1, 0}
                };
        accelEarth[0] = coordinateMap[rotation][0] * devValues[coordinateMap[rotation][2]];
        accelEarth[1] = coordinateMap[rotation][1] * devValues[coordinateMap[rotation][3]];
        accelEarth[2] = devValues[2];
    }

    /**
     * Starts an asynchronous capture whose JPEG arrives in photoCallback. Any exception, such as a
     * missing camera, is only printed.
     */
    private void takePhoto() {
        try {
            CameraPreview.camera.takePicture(shutterCallback, emptyPictureCallback, photoCallback);
        } catch (Exception e) {
            System.out.println("Error Camera : " + e.getMessage());
        }
    }


    /**
     * If takePicture throws, the preview is still stopped so the screen matches the paused state.
     * pendingPhoto then stays null, and a later capture takes a fresh picture.
     */
    private void takePictureAndStop() {
        try {
            CameraPreview.camera.takePicture(shutterCallback, emptyPictureCallback, stopPreviewCallback);
        } catch (Exception e) {
            System.out.println("Error Camera : " + e.getMessage());
            if (CameraPreview.camera != null) {
                CameraPreview.camera.stopPreview();
            }
        }
    }

    /**
     * Opens the upgrade screen. It is used when the box is requested outside restore mode 1.
     */
    private void openUpgradeScreen() {
        Intent intent = new Intent(context, Upgrade_Box_Screen.class);
        startActivity(intent);

    }


    /**
     * Multiplies by densityDpi/160 and rounds, so 24 dp on a 480 dpi screen gives 72 px. It reads
     * the system display metrics and needs no activity.
     */
    public static int dpToPx(float dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int px = Math.round(dp * (displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }


    /**
     * Creates the folder that getAppFolderPath names: under the app-specific external files
     * directory when storage is mounted, otherwise under internal files.
     */
    private void ensureAppFolder() {
        String filepath;
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            filepath = this.context.getExternalFilesDir(null).getAbsolutePath()
                    + "/EasyMeasure";
        } else {
            filepath = this.context.getFilesDir().getAbsolutePath()
                    + "/EasyMeasure";
        }
        // create folder if it does not exist
        File folder = new File(filepath);
        if (!folder.exists()) {
            folder.mkdirs();
        }
    }

    /**
     * The Play Store link is shared unless a saved image exists. In that case the file's content
     * Uri, readable by the receiving app, replaces it as the stream.
     */
    private void shareImage() {
        // The text extra is HTML passed through Html.fromHtml, so receivers get the store link as
        // a styled span.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("image/*");
        Uri shareUri = Uri.parse("https://play.google.com/store/apps/details?id=com.renravel.easymeasure&hl=en");
        sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(
                "Hi! I used the app EasyMeasure and measured this dimension with my camera: "
                        + "Try it as well: <a href=\"" + shareUri + "\">https://play.google.com/store/apps/details?id=com.renravel.easymeasure&hl=en</a>"));

        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "EasyMeasure Measurement");

        sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(
                "Hi! I used the app EasyMeasure and measured this dimension with my camera: "
                        + "Try it as well: <a href=\"" + shareUri + "\">https://play.google.com/store/apps/details?id=com.renravel.easymeasure&hl=en</a>"));

        try {
            // throws if no image has been saved yet; the store link is shared instead
            shareUri = getFileUri(this, savedImageFile.getAbsolutePath());
            // Lets the chosen app read the content Uri without holding a storage permission of its
            // own.
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Log.d("TAG", "MY URI " + shareUri);
        } catch (Exception e1) {
            ErrorLog.logException(e1);
        }
        sendIntent.putExtra(Intent.EXTRA_STREAM, shareUri);

        // A null chooser title leaves the system's default title in place.
        startActivity(Intent.createChooser(sendIntent, null));
    }

    /**
     * Needs both the flash feature and a live preview. flashOn records the state last sent to the
     * preview and picks the button image.
     */
    private void toggleFlash() {
        if (
                !getPackageManager().
                        hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
                        || EasyMeasure.cameraView == null) {
            Toast.makeText(this.context, "Flash light not available.",
                    Toast.LENGTH_SHORT).show();
            return;
        } else {
            if (this.flashOn) {
                flashButton.setBackgroundResource(R.drawable.flashbuttonoff);
                EasyMeasure.cameraView.setFlash(false);
                this.flashOn = false;
            } else {
                flashButton.setBackgroundResource(R.drawable.flashbuttonon);
                EasyMeasure.cameraView.setFlash(true);
                this.flashOn = true;
            }
        }
    }

    /**
     * Rounds the accuracy up to the next step and picks a unit. Metric steps are 1, 5, 10, 50,
     * 100, 500, 1000, 5000 and 10000 cm, shown in meters from 99 cm. Imperial first converts to
     * inches, steps through 1, 6, 12, 60, 120, 600, 1200 and 6000, and shows feet from 11.5 in.
     * Examples: 30 cm metric gives 50 cm; 200 cm gives 500, shown as 5 m; 30 cm imperial is 11.8
     * in, stepped to 12 and shown as 1 ft.
     */
    private String formatAccuracy(float accuracy) {
        float roundedUp = 1.0F;
        String unitSuffix;
        // Codes 1, 3 and 4 are the feet-and-inches units, as in updateLensHeightDisplay.
        if ((this.unitHeight == 1) | (this.unitHeight == 3) | (this.unitHeight == 4)) {
            // centimeters to inches
            float imperialAccuracy = accuracy * 0.39370078F;
            if (imperialAccuracy <= 1.0) {
                imperialAccuracy = 1.0F;
            }
            // The checks run one after another on the already-raised value. A value just raised to
            // 6 is not raised again, because the next test needs more than 6.
            if ((imperialAccuracy > 1.0) & (imperialAccuracy <= 6.0)) {
                imperialAccuracy = 6.0F;
            }
            if ((imperialAccuracy > 6.0) & (imperialAccuracy <= 12.0F)) {
                imperialAccuracy = 12.0F;
            }
            if ((imperialAccuracy > 12.0F) & (imperialAccuracy <= 60.0F)) {
                imperialAccuracy = 60.0F;
            }
            if ((imperialAccuracy > 60.0F) & (imperialAccuracy <= 120.0F)) {
                imperialAccuracy = 120.0F;
            }
            if ((imperialAccuracy > 120.0F) & (imperialAccuracy <= 600.0F)) {
                imperialAccuracy = 600.0F;
            }
            if ((imperialAccuracy > 600.0F) & (imperialAccuracy <= 1200.0F)) {
                imperialAccuracy = 1200.0F;
            }
            if (imperialAccuracy > 1200.0F) {
                imperialAccuracy = 6000.0F;
            }
            // The unit flag sent to the overlay follows the suffix: 0 for inches or centimeters, 1
            // for feet or meters.
            if (imperialAccuracy < 11.5F) {
                this.measureView.setUnitChange(0);
                unitSuffix = " in";
            } else {
                imperialAccuracy /= 12.0F;
                this.measureView.setUnitChange(1);
                unitSuffix = " ft";
            }
            roundedUp = imperialAccuracy;
        } else {
            float metricAccuracy = accuracy;
            if (metricAccuracy <= 1.0) {
                metricAccuracy = 1.0F;
            }
            if ((metricAccuracy > 1.0) & (metricAccuracy <= 5.0)) {
                metricAccuracy = 5.0F;
            }
            if ((metricAccuracy > 5.0) & (metricAccuracy <= 10.0)) {
                metricAccuracy = 10.0F;
            }
            if ((metricAccuracy > 10.0) & (metricAccuracy <= 50.0)) {
                metricAccuracy = 50.0F;
            }
            if ((metricAccuracy > 50.0) & (metricAccuracy <= 100.0)) {
                metricAccuracy = 100.0F;
            }
            if ((metricAccuracy > 100.0) & (metricAccuracy <= 500.0)) {
                metricAccuracy = 500.0F;
            }
            if ((metricAccuracy > 500.0) & (metricAccuracy <= 1000.0)) {
                metricAccuracy = 1000.0F;
            }
            if ((metricAccuracy > 1000.0) & (metricAccuracy <= 5000.0)) {
                metricAccuracy = 5000.0F;
            }
            // Anything above 5000 cm becomes 10000 cm, which is shown as 100 m.
            if (metricAccuracy > 5000.0) {
                roundedUp = 10000.0F;
            } else {
                roundedUp = metricAccuracy;
            }
            if (roundedUp < 99.0F) {
                this.measureView.setUnitChange(0);
                unitSuffix = " cm";
            } else {
                roundedUp *= 0.01F;
                this.measureView.setUnitChange(1);
                unitSuffix = " m";
            }
        }

        this.measureView.setAccuracy(roundedUp);
        // %3.0f pads the number to three characters, so one foot renders as 'Accuracy  1 ft'. The
        // same string goes to the overlay and is returned.
        String s = String.format("%s%3.0f%s", "Accuracy", roundedUp, unitSuffix);
        this.measureView.setAccuryText(s);
        return s;
    }

    /**
     * Returns the folder path without creating it; saveMeasurement creates the folder when it is
     * missing.
     */
    private String getAppFolderPath(Context context) {
        String filepath;
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            filepath = context.getExternalFilesDir(null).getAbsolutePath()
                    + "/EasyMeasure";
        } else {
            filepath = context.getFilesDir().getAbsolutePath()
                    + "/EasyMeasure";
        }
        return filepath;
    }

    /**
     * Needs prefs and context set first, because it reads the 'restore' preference and builds
     * IntroPrefs from context. It creates the preview and the overlay, then shows either the intro
     * video with the tools disabled or the measuring tools.
     */
    private void initLayout() {

        setContentView(R.layout.calculationscreen);
        calculationLayout = findViewById(R.id.mainLayoutCalculations);
        admobLayout = findViewById(R.id.admob);
        mainAbsLayout = findViewById(R.id.mainLayout);
        bottomAdLayout = findViewById(R.id.admob1);
        dismissLayout = findViewById(R.id.Dismiss);
        dismissButton = findViewById(R.id.dismiss);
        bottomBar = (LinearLayout) findViewById(R.id.bottombartools);
        topBar = (TableLayout) findViewById(R.id.topbartools);
        zoomButton = (ImageView) findViewById(R.id.zoomButton);
        lensTarget = (ImageView) findViewById(R.id.lens_target);
        zoomView = (ImageView) findViewById(R.id.zoomview);
        gridButton = (ImageView) findViewById(R.id.gridDisplay);
        boxButton = (ImageView) findViewById(R.id.boxDisplay);
        flashButton = (ImageView) findViewById(R.id.flashlightswitch);
        captureButton = (ImageView) findViewById(R.id.captureButton);
        pauseButton = (ImageView) findViewById(R.id.pauseButton);
        updatePauseIcon();
        unitChangeButton = (ImageView) findViewById(R.id.unitChange);
        heightSeekBar = (VerticalSeekBar) findViewById(R.id.seekBar1);
        settingsButton = (ImageView) findViewById(R.id.settingsButton);
        cameraContainer = (FrameLayout) findViewById(R.id.frameLayoutCalLayout);
        gridLayout = (RelativeLayout) findViewById(R.id.gridLayout);
        sliderLayout = (LinearLayout) findViewById(R.id.linearLayout1);
        heightText = (TextView) findViewById(R.id.txt_hieght);
        doNotShowCheckBox = findViewById(R.id.donotshow_checkbox);
        startMeasureButton = findViewById(R.id.startmeasure_button);
        videoLayout = findViewById(R.id.video_relativelayout);
        upgradeButton = findViewById(R.id.Upgrade);
        videoThumb = (ImageView) this.findViewById(R.id.startVideoThumb);
        this.restoreMode = this.prefs.getInt("restore", 0);


        heightSeekBar.setVisibility(View.VISIBLE);

        // Only restore mode 0 loads an interstitial; mode 1 hides the top ad container instead.
        if (this.restoreMode == 0) {
            loadInterstitialAd();
        } else {
            admobLayout.setVisibility(View.GONE);
        }


        zoomView.setVisibility(View.GONE);
        // The preview goes in at index 0 so the container's other children draw above it.
        cameraView = new CameraPreview(this, false);
        cameraContainer.addView(cameraView, 0);

        // setupMeasureView adds the overlay to gridLayout, so gridLayout has to be looked up
        // before this call.
        setupMeasureView();
        // savedLensHeight is still 0 at this point; restoreState fills it and rewrites this text
        // on the first resume.
        heightText.setText(savedLensHeight + "");
        gridLayout.setVisibility(View.VISIBLE);
        gridButton.setImageResource(R.drawable.gridbuttonon);
        IntroPrefs prefs = new IntroPrefs(context);
        // When IntroPrefs says so, the intro is skipped: the video layout is hidden and the
        // toolbar controls are enabled. Otherwise the controls stay disabled until the start
        // button is tapped.
        if (prefs.shouldShowFirstScreenVideo()) {
            videoLayout.setVisibility(View.GONE);
            dismissLayout.setVisibility(View.VISIBLE);
            zoomButton.setEnabled(true);
            gridButton.setEnabled(true);
            boxButton.setEnabled(true);
            flashButton.setEnabled(true);
            captureButton.setEnabled(true);
            pauseButton.setEnabled(true);
            unitChangeButton.setEnabled(true);
            settingsButton.setEnabled(true);
            bottomAdLayout.setVisibility(View.VISIBLE);

        } else {
            videoLayout.setVisibility(View.VISIBLE);
            dismissLayout.setVisibility(View.GONE);
            zoomButton.setEnabled(false);
            gridButton.setEnabled(false);
            boxButton.setEnabled(false);
            flashButton.setEnabled(false);
            captureButton.setEnabled(false);
            pauseButton.setEnabled(false);
            unitChangeButton.setEnabled(false);
            settingsButton.setEnabled(false);
            bottomAdLayout.setVisibility(View.GONE);
        }
        // The box starts off and the grid on, until restoreState or a tap changes them.
        boxDisplayOn = false;
        gridOn = true;
        zoomOn = false;

        playButton = (ImageView) findViewById(R.id.imageView1);
        playButton.setOnClickListener(this);
        introVideo = (VideoView) this.findViewById(R.id.videoView1);
        mainLayout = (AbsoluteLayout) findViewById(R.id.mainLayout);
        movingDistanceImage = (ImageView) this
                .findViewById(R.id.moving_tvdistance);
        distanceText = (TextView) this
                .findViewById(R.id.moving_tvdistancevalue);
        this.accuracyText = (TextView) this
                .findViewById(R.id.accuracyView);
        this.rightDistanceText = (TextView) this
                .findViewById(R.id.moving_tvDistanceRight);
        this.topDistanceText = (TextView) findViewById(R.id.moving_tvDistanceTop);
        movementImage = (ImageView) this.findViewById(R.id.movment);
        movementImage1 = (ImageView) this.findViewById(R.id.movment1);
        movementImage2 = (ImageView) this.findViewById(R.id.movment2);
        // This seek bar is created in code rather than found in the layout. It only receives the
        // clip duration and the progress updates.
        videoSeekBar = new SeekBar(this);
        videoTimeText = (TextView) this.findViewById(R.id.txtView2);
        videoSeekBar.setVisibility(View.VISIBLE);
        lensTarget.setVisibility(View.GONE);
        setupSeekBarListener();


        // Touches on the marker image and on its value text go to the overlay with a source code,
        // 2 for the image and 1 for the text, and are always consumed.
        movementImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                measureView.handleTouch(2, event);
                ErrorLog.logMessage("MovementImage Touch");
                return true;
            }
        });

        distanceText.setOnTouchListener(new View.OnTouchListener() {


            @Override
            public boolean onTouch(View v, MotionEvent event) {
                measureView.handleTouch(1, event);
                ErrorLog.logMessage("MovementImageText Touch");
                return true;
            }
        });
    }

    /**
     * Returns a Uri for the given path, a content Uri from Android N on.
     */
    private static Uri getFileUri(Context context, String filePath) {
        Uri fileUri;
        // From API 24 the path becomes a content Uri through FileProvider. FileProvider throws
        // IllegalArgumentException when the file lies outside the provider's configured roots.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileUri = FileProvider.getUriForFile(context, "com.renravel.easymeasure.fileProvider", new File(filePath));
        } else {
            fileUri = Uri.fromFile(new File(filePath));
        }
        return fileUri;
    }


    private void showGrid() {
    }


    /**
     * Loads one interstitial into the interstitialAd field. After a failed load it retries 20
     * seconds later; after a dismissed ad it loads the next one. Once an ad is shown the field is
     * cleared.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, "YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.i("Interstitial", loadAdError.getMessage());
                        // reset the state.
                        interstitialAd = null;
                        // we'll wait 20 seconds before attempting to load another interstitial
                        Log.d("Interstitial", "failed to load, reloading after 20 seconds");
                        // Each failure gets its own Timer. The retry is posted to the UI thread,
                        // where loading is started.
                        final Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // One retry per timer: its thread ends here.
                                timer.cancel();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadInterstitialAd();
                                    }
                                });
                            }
                        }, 20000);
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        EasyMeasure.this.interstitialAd = interstitialAd;
                        EasyMeasure.this.interstitialAd.setImmersiveMode(true);
                        EasyMeasure.this.interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                Log.d("Interstitial", "The ad was dismissed.");
                                // Load the next interstitial.
                                loadInterstitialAd();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when fullscreen content failed to show.
                                Log.d("Interstitial", "The ad failed to show.");
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown; the ad is not shown a second time.
                                EasyMeasure.this.interstitialAd = null;
                                Log.d("Interstitial", "The ad was shown.");
                            }
                        });
                        Log.i("Interstitial", "onAdLoaded");
                    }
                });

    }


    /**
     * Removes the camera preview and the overlay views before playback; onResume, which the start
     * button calls, puts them back. Playback starts in onPrepared, which also drives the time text
     * and the seek bar through PlaybackProgressTask.
     */
    private void playIntroVideo() {
        try {
            if (cameraView != null) { //stop the camera if video is about to play
                cameraContainer.removeView(cameraView);
                cameraView = null;
            }
            if (gridLayout != null) {
                gridLayout.removeAllViews();
            }

            MediaController mediaController = new MediaController(context);
            mediaController.setAnchorView(introVideo);
            // The raw resource id is appended to an android.resource Uri for this package.
            Uri video = Uri.parse("android.resource://com.renravel.easymeasure/" + R.raw.intro);

            introVideo.setMediaController(mediaController);
            introVideo.setVideoURI(video);
            introVideo.requestFocus();
            introVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    introVideo.start();
                    videoThumb.setVisibility(View.GONE);
                    // getDuration is in milliseconds, so the seek bar's range is the clip length
                    // in ms.
                    videoSeekBar.setMax(mp.getDuration());
                    PlaybackProgressTask progressTask = new PlaybackProgressTask(context, videoTimeText, videoSeekBar);
                    progressTask.execute(mp);
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            videoTimeText.setText("");
                            videoThumb.setVisibility(View.VISIBLE);
                            playButton.setVisibility(View.VISIBLE);
                        }
                    });
                }
            });
        } catch (Exception e) {
            Log.e("Error", e.getMessage());
            ErrorLog.logException(e);
        }
    }

    /**
     * From API 29 a MediaStore row is inserted under Pictures and the image is written to its
     * stream; lower levels write a file into the public Pictures directory. Either way '.png' is
     * appended to fileName, and the stream is closed even if compression throws.
     */
    public static Uri saveImageToGallery(Context context, Bitmap bitmap, String fileName) throws IOException {
        OutputStream fos;
        Uri outputPath;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName + ".png");
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            // requireNonNull turns a failed insert into a NullPointerException before any stream
            // is opened.
            fos = resolver.openOutputStream(Objects.requireNonNull(imageUri));
            outputPath = imageUri;
        } else {
            String imagesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
            File image = new File(imagesDir, fileName + ".png");
            fos = new FileOutputStream(image);
            outputPath = getFileUri(context, image.getPath());
        }
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } finally {
            fos.close();
        }
        return outputPath;
    }

    /**
     * Runs on SaveImageTask's worker thread. It decodes the JPEG, scales it to cover the overlay
     * after a quarter turn, center-crops and rotates it, draws the overlay on top and writes a PNG
     * to the app folder. It then copies the PNG to the gallery. Failures go into statusLog instead
     * of being thrown.
     */
    private void saveMeasurement(byte[] data, Bitmap iconBitmap) {
        FileOutputStream outStream;
        statusLog = "";
        Log.d("TAG", "Start ask");
        boolean hasStorage = this.hasStoragePermission();
        Log.d("TAG", "End ask");
        if (!hasStorage) {
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        String currentText = distanceText.getText().toString();
        // The file name combines the timestamp and the displayed distance. Uri.encode escapes the
        // spaces, colons and parentheses, so the name stays a single path segment.
        String dateTimeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date());

        String measureTitle = dateTimeStamp + "("
                + currentText + ").PNG";
        measureTitle = Uri.encode(measureTitle);
        // Named before decoding, so a save that fails early reports this file as missing.
        savedImageFile = new File(getAppFolderPath(this.context), measureTitle);
        try {
            Bitmap captureImageBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            captureImageBitmap = captureImageBitmap.copy(Bitmap.Config.RGB_565, true);
            Matrix m = new Matrix();
            int pictureWidth = captureImageBitmap.getWidth();
            int pictureHeight = captureImageBitmap.getHeight();
            int screenWidth = iconBitmap.getWidth();
            int screenHeight = iconBitmap.getHeight();
            // the photo is landscape, the overlay portrait
            float scaleWidth = ((float) screenHeight) / pictureWidth;
            float scaleHeight = ((float) screenWidth) / pictureHeight;
            // Example: a 4000x3000 photo under a 1080x1920 overlay gives 1920/4000 = 0.48 and
            // 1080/3000 = 0.36. The larger factor, 0.48, scales the photo to 1920x1440, so both
            // sides cover the screen.
            float scaleMax = Math.max(scaleWidth, scaleHeight);
            Log.d("TAG", "Scale width:" + scaleWidth + " and Height" + scaleHeight + "scaleMax" + scaleMax);
            m.postScale(scaleMax, scaleMax);
            Bitmap resizedBitmap = Bitmap.createBitmap(captureImageBitmap, 0, 0,
                    captureImageBitmap.getWidth(), captureImageBitmap.getHeight(), m, true);
            // Continuing the example, the offsets are 0 and (1440-1080)/2 = 180. A centered
            // 1920x1080 slice is cut and rotated 90 degrees into 1080x1920, the overlay's size.
            int newWidth = (Math.abs(screenHeight - resizedBitmap.getWidth())) / 2;
            int newHeight = (Math.abs(screenWidth - resizedBitmap.getHeight())) / 2;

            Log.d("TAG", "HeightPhoto:" + pictureHeight + " and HeightScreen" + screenWidth);
            Log.d("TAG", "WidthPhoto:" + pictureWidth + " and WidthScreen" + screenHeight);
            Log.d("TAG", "Newwidth:" + screenHeight + " and resizedBitmap.getWidth" + resizedBitmap.getWidth() + "  x" + newWidth);
            Matrix mv = new Matrix();
            mv.postRotate(90);
            Bitmap resizedOverlay = Bitmap.createBitmap(resizedBitmap, newWidth, newHeight,
                    screenHeight, screenWidth, mv, true);
            // The copy is mutable, which the Canvas drawing below requires.
            resizedOverlay = resizedOverlay.copy(Bitmap.Config.RGB_565, true);
            Log.d("TAG", "WidthFinal:" + resizedOverlay.getWidth() + " and WidthFinal" + resizedOverlay.getHeight());
            Canvas canvas = new Canvas(resizedOverlay);
            // The overlay is drawn at the origin because the rotated photo now has exactly its
            // size.
            resizedBitmap = Bitmap.createBitmap(iconBitmap, 0, 0, iconBitmap.getWidth(), iconBitmap.getHeight());
            canvas.drawBitmap(resizedBitmap, 0, 0, new Paint());
            Log.d("TAG", "WidthresizedOverlay:" + resizedBitmap.getWidth() + " and WidthresizedOverlay" + resizedBitmap.getHeight());
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // This runs in the background task; the dialog is shown on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showSdCardAlert();
                    }
                });
            }
            Log.d("TAG", "Take Photo");
            String filename = getAppFolderPath(this
                    .context);
            statusLog = filename;
            Log.d("TAG", "Take Photo:" + filename);

            File dir = new File(filename);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            savedImageFile = new File(filename,
                    measureTitle);

            try {
                outStream = new FileOutputStream(savedImageFile);
                try {
                    resizedOverlay.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                    outStream.flush();
                } finally {
                    outStream.close();
                }
                // Registers the new file with the media index.
                MediaScannerConnection.scanFile(this,
                        new String[]{savedImageFile
                                .toString()}, null, null);
                Log.d("TAG", "Take Photo");
                // The gallery copy is written after the app-folder copy. If it throws, the message
                // goes into statusLog, but the app file already exists, so the success dialog
                // still appears.
                saveImageToGallery(EasyMeasure.this, resizedOverlay, measureTitle);
            } catch (Exception e) {
                Log.d("TAG", "Take Phot2o:" + e.getMessage());
                ErrorLog.logMessage("P Exception : "
                        + e.getMessage());
                statusLog = statusLog + "; F Exception : " + e.getMessage();
            }
        } catch (OutOfMemoryError e1) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch; decoding
            // a full-size photo can raise it.
            statusLog = statusLog + ";OOM Exception : " + e1.getMessage();
        } catch (Exception e2) {
            statusLog = statusLog + "; P Exception : " + e2.getMessage();
        }
        // Restore mode 1 keeps the original JPEG bytes in private app storage under the same title
        // and records the overlay state in pointTB. This happens whether or not the PNG was saved.
        if (this.restoreMode == 1) {
            try {
                outStream = openFileOutput(measureTitle, MODE_PRIVATE);
                try {
                    outStream.write(data);
                } finally {
                    outStream.close();
                }
                Log.d("TAG", "Written: " + measureTitle);
            } catch (Exception e) {
                ErrorLog.logMessage("P Exception : " + e.getMessage());
            }
            insertPointRecord(measureTitle);
        }
    }

    /**
     * Slider progress is the lens height in whole centimeters. Changes made by code are ignored
     * while updatingSlider is set. User drags update the text and the overlay as they move, and
     * the height is stored when the drag ends.
     */
    private void setupSeekBarListener() {
        heightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

                if (updatingSlider) {
                    return;
                }
                // Compares the int progress with the float value, so a restored fractional height
                // such as 180.34 counts as a change.
                if (progress != EasyMeasure.this.sliderValue) {
                    EasyMeasure.this.sliderValue = progress;
                    updateLensHeightDisplay();
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The range is re-read from 'kLensHeightInMeter' on every drag, so a new maximum
                // applies without a restart. The default of 2.0 m gives a maximum of 200 cm.
                heightSeekBar.setMax(defaultMax);
                float seekBarMaxHeightInMeterTemp = prefs.getFloat("kLensHeightInMeter", 2.0f) * 100;
                int seekBarMaxHeightInMeter = (int) seekBarMaxHeightInMeterTemp;

                heightSeekBar.setMax(seekBarMaxHeightInMeter);
                heightSeekBar.minValue = (int) minSliderValue;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                SharedPreferences.Editor edit = EasyMeasure.this.prefs.edit();
                // Stored in centimeters under the key that restoreState reads back, with 180 as
                // its default.
                edit.putFloat("kLensHeightInCM", EasyMeasure.this.sliderValue);
                edit.commit();
            }
        });
    }

    /**
     * Routes every toolbar, intro and dismiss control to onClick; the play image gets its listener
     * in initLayout.
     */
    private void setClickListeners() {
        gridButton.setOnClickListener(this);
        boxButton.setOnClickListener(this);
        zoomButton.setOnClickListener(this);
        flashButton.setOnClickListener(this);
        captureButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        unitChangeButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        startMeasureButton.setOnClickListener(this);
        doNotShowCheckBox.setOnClickListener(this);
        dismissButton.setOnClickListener(this);
        upgradeButton.setOnClickListener(this);
    }

    /**
     * Passes heightInMeter under the 'hightValInMeter' extra.
     */
    private void openSettings() {
        Intent settingsIntent = new Intent(context, Settings.class);
        settingsIntent.putExtra("hightValInMeter", heightInMeter);
        startActivity(settingsIntent);
    }

    /**
     * The 'bool' preference is true for the metric codes 0 and 2 and false for the others, as
     * onCreate and onResume also set it. A code outside the cycle keeps its value. The display is
     * refreshed before the new code is committed.
     */
    private void cycleUnit() {
        SharedPreferences.Editor edit = this.prefs.edit();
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
        updateLensHeightDisplay();
        edit.putInt("unitHeight", unitHeight);
        edit.commit();
    }


    /**
     * The overlay receives the height in meters, so 180 cm becomes 1.8, together with the unit
     * code. In meters mode 180 cm reads '1.80 m'; in centimeters mode it reads '180 cm'.
     */
    private void updateLensHeightDisplay() {
        this.lensHeightCm = this.sliderValue;
        String str = null;
        if (this.unitHeight == 2) {
            str = String.format("%3.2f m", this.lensHeightCm * 0.01F);
        } else if ((this.unitHeight == 1)
                | (this.unitHeight == 3)
                | (this.unitHeight == 4)) {
            // Feet and inches. Example: 180 cm is 70.87 in, rounded to 71, which reads 5' 11''.
            double inchesFloat = this.lensHeightCm * 0.393701D;
            str = (int) Math.round(inchesFloat)
                    / 12
                    + "' "
                    + (int) (Math.round(inchesFloat) % 12) + "''";
        } else {
            str = String.format("%3.0f cm", this.lensHeightCm);
        }
        heightText.setText(str);
        this.measureView.setLensHeight(this.lensHeightCm / 100.0F);
        this.measureView.setUnitHeight(unitHeight);
    }

    /**
     * A single table, pointTB, holds per capture the image name, the filtered acceleration, the
     * overlay geometry and the lens height. rowValues is created here and reused by
     * insertPointRecord; it stays null if opening or creating fails.
     */
    public void openDatabase() {
        try {
            database = openOrCreateDatabase("PointsDB",
                    SQLiteDatabase.CREATE_IF_NECESSARY, null);
            database
                    .execSQL("create table if not exists pointTB(imageName VARCHAR(100),accelX FLOAT,accelY FLOAT,accelZ FLOAT,SideDistance FLOAT,ConstanceGroundDistance FLOAT,sqwidth FLOAT,sqheight FLOAT,lensHeight FLOAT)");
            rowValues = new ContentValues();
        } catch (Exception e) {
            ErrorLog.logMessage("Exception : "
                    + e.getMessage());
        }
    }
    /**
     * Lens height in centimeters as last read from 'kLensHeightInCM', 180 by default.
     */
    float savedLensHeight;

    /**
     * Called from onResume while updatingSlider is set, so setting the progress here does not
     * trigger the slider listener's update. It applies the restore-mode visuals, reads the height
     * and the slider maximum, replaces the height with feet and inches when Settings.useMetric is
     * false, and refreshes the display and the slider.
     */
    void restoreState() {

        this.restoreMode = this.prefs.getInt("restore", 0);
        String hieghtSliderVal = prefs.getString("hieghtslider", "0");
        // onCreate writes '0' here, so the slider is visible unless another screen has stored a
        // different value.
        if (hieghtSliderVal.equals("0")) {
            sliderLayout.setVisibility(View.VISIBLE);
            Log.d("SLIDER", hieghtSliderVal);
        } else {

            sliderLayout.setVisibility(View.INVISIBLE);
            Log.d("SLIDER invisible", hieghtSliderVal);
        }

        //set Button to Setting Screen on Restore Mode
        if (this.restoreMode == 1) {
            Log.e("restore", "1");
            upgradeButton.setImageResource(
                    R.drawable.folder);
            ViewGroup.LayoutParams params = upgradeButton.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            upgradeButton.setLayoutParams(params);

            if (this.adView != null) {
                adView.setVisibility(View.GONE);
            }
            // A pending 'showbox' request turns the box on once; the request is then cleared with
            // apply.
            if (prefs.getInt("showbox", 0) == 1) {
                boxButton.setImageResource(R.drawable.boxbuttonon);
                boxDisplayOn = true;
                measureView.setDisplayFlags(gridOn, true);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putInt("showbox", 0).apply();
            }
        } else {
            Log.e("restore", "0");
            upgradeButton.setImageResource(
                    R.drawable.upgradetext);
            if (adView != null) {
                adView.setVisibility(View.VISIBLE);
            }
        }
        if (topBar != null) {
            topBar.setVisibility(View.VISIBLE);
        }
        if (bottomBar != null) {
            bottomBar.setVisibility(View.VISIBLE);
        }

        // 180 cm is used when no height has been saved.
        savedLensHeight = prefs.getFloat("kLensHeightInCM", 180.0f);
        ErrorLog.logMessage("DefaultseekBarMaxHeightInMeter1" + savedLensHeight);

        this.sliderValue = savedLensHeight;
        ErrorLog.logMessage("DefaultseekBarMaxHeightInMeter 2a:" + this.sliderValue);
        ErrorLog.logMessage("DefaultseekBarMaxHeightInMeter 2:" + this.sliderValue);

        float seekBarMaxHeightInMeterTemp = prefs.getFloat("kLensHeightInMeter", 2.0f) * 100;

        float i1 = prefs.getFloat("I1", 5.0f);
        float i2 = prefs.getFloat("I2", 11.0f);

        // Example with the defaults 5 ft and 11 in: (5*12+11)*2.54 = 180.34 cm. heightText shows
        // '180cm' until updateLensHeightDisplay below rewrites it in the current unit.
        if (!Settings.useMetric) {
            //convert feet and inches to CM
            double bigValue = (i1 * 12.0f + i2) * 2.54;
            Log.e("!Settings.bool", " " + this.sliderValue);
            if (Math.floor(bigValue) != 0) {
                heightText.setText((int) (Math.floor(bigValue)) + "cm");
                this.sliderValue = (float) bigValue;
            }
        }

        this.updateLensHeightDisplay();

        // Truncated to whole centimeters; the default of 2.0 m gives 200.
        int seekBarMaxHeightInMeter = (int) seekBarMaxHeightInMeterTemp;
        this.heightSeekBar.setMax(seekBarMaxHeightInMeter);
        this.heightSeekBar.minValue = ((int) this.minSliderValue);
        this.heightSeekBar.setProgress((int) this.sliderValue);
        ErrorLog.logMessage("DefaultseekBarMaxHeightInMeter 3:" + this.sliderValue);

        this.heightSeekBar.reset();
        this.ensureAppFolder();
        boolPreference = prefs.getBoolean("bool", false);
        ErrorLog.logMessage("DefaultseekBarMaxHeightInMeter" + savedLensHeight);
        ErrorLog.logMessage("isFalse" + boolPreference);
    }

    /**
     * The ScreenLayout getters hand out this screen's views: the right distance label as header,
     * the moving value text as footer, the accuracy label as hint and the top label as status.
     */
    @Override
    public TextView getHeaderText() {
        return this.rightDistanceText;
    }

    /**
     * Posts BaseActivity's refreshTask to its handler, so the refresh runs later on that handler's
     * thread rather than inside this call.
     */
    public void refreshDisplay() {
        this.handler.post(this.refreshTask);
    }

    @Override
    public TextView getFooterText() {
        return this.distanceText;
    }


    /**
     * Order matters here: settings are loaded and display metrics filled before the calculator and
     * the overlay are built. The overlay joins gridLayout with this activity as host. Grid buffers
     * are built first with 1 line of side 81, then rebuilt with 81 lines of side 0.5, which is the
     * grid in use. Screen size and offset reach the overlay last.
     */
    public void setupMeasureView() {
        SettingsLoader.loadSettings(this);
        SettingsLoader.displayMetrics = new DisplayMetrics();
        this.windowManager = (WindowManager) this
                .getSystemService(WINDOW_SERVICE);
        this.windowManager
                .getDefaultDisplay().getMetrics(
                SettingsLoader.displayMetrics);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.distanceCalculator = new DistanceCalculator(
                SettingsLoader.baseUnit, 0.0D);
        // Overwritten below with the calculator's distance once its ratio is set.
        this.phoneHeight = (float) (SettingsLoader.datumHeight / 100.0D - 44.8D);

        SettingsLoader.shortMeshScale = 81.0F;
        SettingsLoader.shortMeshMass = 1;
        this.sideLength = SettingsLoader.shortMeshScale;
        this.lineCount = SettingsLoader.shortMeshMass;
        this.measureView = new DistanceOverlay(this, true);
        this.measureView.host = this;
        this.measureView.setZOrderMediaOverlay(true);
        ErrorLog.logMessage(" Oncreate Short  >> lines " + this.lineCount + " : oneSide " + this.sideLength);
        this.measureView.buildGridBuffers(this.lineCount, this.sideLength);
        this.tracker = new OrientationSensor(this, sensorDelay);
        this.tracker.setListener(this);
        this.gridLayout.addView(this.measureView);
        SettingsLoader.shortMeshScale = 0.5F;
        this.sideLength = SettingsLoader.shortMeshScale;
        this.distanceCalculator.setRatio(this.distanceCalculator.getRatio(),
                0.65D);
        this.phoneHeight = (float) this.distanceCalculator.getDistance();
        SettingsLoader.shortMeshMass = 81;
        this.lineCount = SettingsLoader.shortMeshMass;
        this.phoneHeight = (float) this.distanceCalculator.getDistance();
        this.measureView.buildGridBuffers(this.lineCount, this.sideLength);

        Point size = this.getScreenSize();
        this.screenHeightPx = size.y;
        this.screenWidthPx = size.x;
        this.screenHeightF = (float) this.screenHeightPx;
        // Example: a screen 1800 px tall gives 1200 - 900 = 300 px of offset from center.
        this.verticalOffset = this.screenHeightF * 0.6666667F - this.screenHeightF / 2.0F;
        this.measureView.touchOffsetY = this.verticalOffset;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Vertical dots per inch, which onSensorChanged uses to size the allowed marker range.
        yDpi = (int) metrics.ydpi;
        measureView.screenWidth = this.screenWidthPx;
        measureView.screenHeight = this.screenHeightPx;


    }

    @Override
    public TextView getHintText() {
        return this.accuracyText;
    }

    /**
     * Camera and storage are checked on API 23 to 28, the camera alone from API 29 on; lower levels
     * return true. Asking clears permissionGranted.
     */
    public boolean checkCameraAndStoragePermissions() {
        // The answer to a request arrives later in onRequestPermissionsResult; false here only
        // means that a request was sent.
        if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT <= 28) {
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.d("TAG", "Permission is granted");
                return true;
            } else {

                permissionGranted = false;
                Log.d("TAG", "Permission is revoked");
                String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                requestPermissions(PERMISSIONS, 1);
                ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
                return false;
            }
        } else if (Build.VERSION.SDK_INT > 28) {
            return checkCameraPermission();
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.d("TAG", "Permission is granted");
            return true;
        }
    }


    /**
     * Uses getSize and falls back to the older width and height getters where getSize is missing.
     * The status bar height is subtracted only when it is taller than 24 dp (72 px at 480 dpi); a
     * shorter bar stays counted in the height.
     */
    @Override
    public Point getScreenSize() {
        WindowManager windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        try {
            display.getSize(size);
        } catch (NoSuchMethodError e) {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
        int statusBarHeight;
        Resources resources = this.getResources();
        int resourceId = resources.getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = resources.getDimensionPixelSize(resourceId);
            if (statusBarHeight > dpToPx(24))
                size.y -= statusBarHeight;
        } else {
            statusBarHeight = 0;
        }
        Log.d("TAG", "statusBarHeight" + statusBarHeight);
        Log.d("TAG", "Display Size : Width" + size.x + " Height :" + size.y);

        return size;
    }


    /**
     * From API 23 it checks the camera permission and, when it is missing, requests it and clears
     * permissionGranted. Lower levels return true.
     */
    public boolean checkCameraPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                Log.d("TAG", "Permission is granted");
                return true;
            } else {
                permissionGranted = false;
                Log.d("TAG", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.d("TAG", "Permission is granted");
            return true;
        }
    }

    public boolean hasStoragePermission() {
        return true;
    }

    /**
     * Ignored while sensorPaused. The overlay gets a copy of the values, so later writes to the
     * sensor's array do not reach it.
     */
    @Override
    public void onOrientation(float[] values) {
        if (this.sensorPaused) {
            return;
        }

        if (this.measureView != null) {
            this.measureView.updateOrientation(values.clone(), this.phoneHeight, this.boxEnabled);
            ErrorLog.logMessage("orientation values" + values);
        }

    }

    /**
     * The weight a grows with how far the new vector's length is from the last output's. A gap up
     * to 0.2 gives a = 0.1, a gap of 0.4 or more gives 0.3, and a gap of 0.3 gives 0.2. The output
     * array is updated in place and returned; a null output returns the input array itself.
     */
    public float[] lowPassFilter(float[] input, float[] output) {
        if (output == null)
            return input;

        double inputLength = vectorLength(input[0], input[1], input[2]);
        double lastLength = vectorLength(output[0], output[1], output[2]);
        double magnitudeDiff = Math.abs(lastLength - inputLength);
        double ratio = magnitudeDiff / 0.2f;
        ratio = clamp(ratio - 1, 0, 1);

        double fMax = 0.3f;  // 0.3 is maximum low-pass, a third of it the minimum
        float a = (float) ((1 - ratio) * fMax / 3.0f + ratio * fMax);

        for (int i = 0; i < input.length; i++) {
            output[i] = input[i] * a + output[i] * (1 - a);
        }
        return output;
    }

    @Override
    public TextView getStatusText() {
        return this.topDistanceText;
    }

    /**
     * Runs for each preview frame. It reads the view angles once and stores the horizontal one as
     * 'defaultdegree', records the picture size in the overlay once, and, with zoom on and NV21
     * frames, crops 50x50 pixels around the marker for the zoom view. Runtime exceptions are
     * logged, not thrown, so one bad frame does not end the preview.
     */
    public void processPreviewFrame(byte[] data, Camera camera) {
        if (camera != null && data != null) {
            try {
                cameraParameters = camera.getParameters();
                int previewFormat = cameraParameters.getPreviewFormat();
                if (needsFovRead) {
                    double verticalAngle = cameraParameters.getVerticalViewAngle();
                    double horizontalAngle = cameraParameters.getHorizontalViewAngle();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putFloat("defaultdegree", (float) horizontalAngle);
                    editor.commit();
                    double maxAngle = verticalAngle > horizontalAngle ? verticalAngle : horizontalAngle;
                    // A user-set 'degree' wins over the wider of the two camera angles.
                    fovDegrees = prefs.getFloat("degree", (float) maxAngle);
                    System.out.println("Horizontal and vertical FoV" + horizontalAngle + "  " + verticalAngle + ". Using: " + fovDegrees);
                    needsFovRead = false;
                }
                DistanceOverlay overlay = measureView;
                // A pictureHeight of 0 means the overlay has not yet been given the picture size,
                // so this block runs once per overlay.
                if (overlay.pictureHeight == 0) {
                    int pictureWidth = cameraParameters.getPictureSize().width;
                    int pictureHeight = cameraParameters.getPictureSize().height;
                    int previewWidth = cameraParameters.getPreviewSize().width;
                    int previewHeight = cameraParameters.getPreviewSize().height;
                    Log.d("TAG", "PICTURE W:" + pictureWidth + " H:" + pictureHeight + " Ratio:" + (float) pictureHeight / pictureWidth);
                    Log.d("TAG", "PREVIEW W:" + previewWidth + " H:" + previewHeight + " Ratio:" + (float) previewHeight / previewWidth);
                    Log.d("TAG", "SCREEN W:" + screenWidthPx + " H:" + screenHeightPx + " Ratio:" + (float) screenWidthPx / screenHeightPx);
                    overlay.pictureWidth = pictureWidth;
                    overlay.pictureHeight = pictureHeight;
                    overlay.fovChanged = true;
                }
                ErrorLog.logMessage("  boxon " + boxDisplayOn + " :: zoomon " + zoomOn);
                if (previewFormat == ImageFormat.NV21 && zoomOn) {
                    int previewWidth = cameraParameters.getPreviewSize().width;
                    int previewHeight = cameraParameters.getPreviewSize().height;
                    YuvImage image = new YuvImage(data, previewFormat, previewWidth, previewHeight, null);
                    int longSide;
                    int shortSide;
                    boolean landscape;
                    if (previewWidth > previewHeight) {
                        longSide = previewWidth;
                        shortSide = previewHeight;
                        landscape = true;
                    } else {
                        shortSide = previewWidth;
                        longSide = previewHeight;
                        landscape = false;
                    }
                    // Screen coordinates are mapped into the frame by scaling along the axis that
                    // the aspect mismatch crops. Example: a 1080x1920 screen and a 1920x1080
                    // preview both have ratio 1.78, so the scale is 1, and the swap turns screen
                    // point (540, 1280) into frame point (1280, 540).
                    float screenRatio = (float) screenHeightPx / screenWidthPx;
                    float previewRatio = (float) longSide / shortSide;
                    // center of the marker in screen coordinates, mapped to the preview frame
                    int centerX = (int) movingDistanceImage.getX() + movingDistanceImage.getWidth() / 2;
                    int centerY = (int) movingDistanceImage.getY() + movingDistanceImage.getHeight() / 2;
                    if (screenRatio < previewRatio) {
                        centerY = Math.round(centerY * previewRatio / screenRatio);
                    } else {
                        centerX = Math.round(centerX * screenRatio / previewRatio);
                    }
                    if (landscape) {
                        int swap = centerY;
                        centerY = centerX;
                        centerX = swap;
                    }
                    // keep the 50x50 crop inside the frame
                    if (centerX < 25) {
                        centerX = 25;
                    }
                    if (centerY < 25) {
                        centerY = 25;
                    }
                    if (centerX > previewWidth - 25 - 1) {
                        centerX = previewWidth - 25 - 1;
                    }
                    if (centerY > previewHeight - 25 - 1) {
                        centerY = previewHeight - 25 - 1;
                    }
                    Rect rect = new Rect(centerX - 25, centerY - 25, centerX + 25, centerY + 25);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    image.compressToJpeg(rect, 100, stream);
                    byte[] jpeg = stream.toByteArray();
                    Bitmap crop = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                    Matrix matrix = new Matrix();
                    // Rotated a quarter turn so the crop matches the portrait screen, as the saved
                    // photo is rotated too.
                    matrix.postRotate(90.0F);
                    Bitmap rotatedCrop = Bitmap.createBitmap(crop, 0, 0, crop.getWidth(), crop.getHeight(), matrix,
                            true);
                    zoomView.setImageBitmap(rotatedCrop);
                }
            } catch (RuntimeException e) {
                Log.e("TAG", "Camera preview failed", e);
                ErrorLog.logException(e);
            }
        }
    }

    /**
     * Saves one capture off the main thread. Before running it stops accelerometer updates and
     * shows a progress dialog; the background step runs saveMeasurement; afterwards it reports the
     * result and restarts the sensor, the tracker and the preview.
     */
    class SaveImageTask extends AsyncTask<byte[], String, String> {
        Bitmap bitmap;

        public SaveImageTask(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        protected String doInBackground(byte[]... params) {
            byte[] data = params[0];
            saveMeasurement(data, bitmap);
            return null;
        }

        @Override
        protected void onPreExecute() {
            sensorManager.unregisterListener(EasyMeasure.this);
            progressDialog = ProgressDialog.show(context, "Please Wait...",
                    "Image is saving");
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("TAG", "Post execute, filepath: " + savedImageFile);
            super.onPostExecute(result);
            handler.post(refreshTask);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Whether the file exists decides the dialog: success with OK and Share, or failure
            // showing the path and statusLog.
            if (savedImageFile != null) {
                AlertDialog.Builder builder;
                if (savedImageFile.exists()) {
                    builder = new AlertDialog.Builder(context);
                    builder.setMessage("Image saved to Photo Album. In the paid version, "
                            + "also a Dynamic Photo is stored in the in-app Photo Album.")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int id) {
                                    // Both buttons show a loaded interstitial only in restore mode
                                    // 0; loadInterstitialAd fetches the next ad after this one is
                                    // dismissed.
                                    if (EasyMeasure.this.restoreMode == 0) { // show interstitial on save if not restored
                                        if (interstitialAd != null) {
                                            interstitialAd.show(EasyMeasure.this);
                                        } else {
                                            Log.d("TAG", "The interstitial wasn't loaded yet.");
                                        }
                                    }
                                    Log.d("TAG", "Clicked");
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton("Share", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int id) {
                                    if (EasyMeasure.this.restoreMode == 0) { // show interstitial on save if not restored
                                        if (interstitialAd != null) {
                                            interstitialAd.show(EasyMeasure.this);
                                        } else {
                                            Log.d("TAG", "The interstitial wasn't loaded yet.");
                                        }
                                    }
                                    dialog.dismiss();
                                    // shareImage streams savedImageFile, which this branch has
                                    // just found to exist.
                                    shareImage();
                                    handler.post(refreshTask);
                                }
                            });
                } else {
                    builder = new AlertDialog.Builder(context);
                    builder.setMessage("Saving of photo failed :( Please try again. If the problem persists, please contact us on support@mail.example. Here some info that helps us track the bug:\n" + savedImageFile + "\n" + statusLog)
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int id) {

                                }
                            });
                }
                AlertDialog alert = builder.create();
                alert.show();
            }
            // restart preview
            sensorManager.registerListener(EasyMeasure.this, accelerometer,
                    SensorManager.SENSOR_DELAY_NORMAL);
            // Clearing pendingPhoto and setting previewRunning return the screen to live mode,
            // even when the save was of a paused frame.
            pendingPhoto = null;
            previewRunning = true;
            if (tracker != null) {
                tracker.start();
            }
            updatePauseIcon();
            // onPause may have removed the preview while the task ran, in which case a new one is
            // added; otherwise the existing camera is reattached and restarted.
            if (cameraView == null) {
                Log.d("CAMERA", "Setup new screen ");
                cameraView = new CameraPreview(context, false);
                cameraContainer.addView(cameraView, 0);
            } else {
                if (CameraPreview.camera != null) {

                    try {
                        SurfaceHolder previewSurface = cameraView.getHolder();
                        previewSurface.addCallback(cameraView);
                        CameraPreview.camera.setPreviewDisplay(previewSurface);
                        CameraPreview.camera.startPreview();
                    } catch (Exception e) {
                        String stack = e.getLocalizedMessage();
                        Log.d("Exception", stack);
                    }
                }
            }
        }
    }


    /**
     * Gets accelerometer values in 'Earth coordinates', mapped with respect
     * to the current display rotation by remapSensorValues(..).
     */
    @Override
    public final void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            remapSensorValues(this.rotation, event.values, this.rawAccel
            );
        }

        // While paused the stored acceleration is reused, so the distance below stays frozen at
        // the paused tilt.
        if (this.rawAccel != null) {
            if (this.previewRunning) {
                smoothedAccel = lowPassFilter(this.rawAccel
                        , this.smoothedAccel);
                this.accelX = -(this.smoothedAccel[0] / 9.80665f);
                this.accelY = this.smoothedAccel[1] / 9.80665f;
                this.accelZ = -(this.smoothedAccel[2] / 9.80665f);
                if (this.accelX == Float.NaN) {
                    this.accelX = 0;
                }
                if (this.accelY == Float.NaN) {
                    this.accelY = 0;
                }
                if (this.accelZ == Float.NaN) {
                    this.accelZ = 0;
                }

            }

            DistanceOverlay overlay = this.measureView;

            // The larger of X and Y picks the mode: negative X gives 1, positive X gives 0,
            // negative Y gives 2, positive Y gives 3. Mode 0 leaves the overlay's previous mode in
            // place.
            int displayMode = 0;
            if (Math.abs(accelX) > Math.abs(accelY)) {
                if (this.accelX < 0) displayMode = 1;
                else displayMode = 0;
            } else {
                if (this.accelY < 0) displayMode = 2;
                else displayMode = 3;
            }

            if (displayMode != 0) {
                switch (displayMode) {
                    case 0:
                        ErrorLog.logMessage("ORIENT: POTRAIT DOWN ");
                        break;
                    case 1:
                        ErrorLog.logMessage("ORIENT: LANDSCAPE RIGHT");
                        break;
                    case 2:
                        ErrorLog.logMessage("ORIENT: PORTRAIT ");
                        break;
                    case 3:
                        ErrorLog.logMessage("ORIENT: LANDSCAPE LEFT ");
                        break;
                }
                overlay.displayMode = displayMode;
            }

            // The allowed marker offset lies above minus half the screen height and below half the
            // screen height minus 100 times the height in inches. Example: 1800 px at 400 dpi is
            // 4.5 in, so the upper bound is 900 - 450 = 450 px. Outside that range the last offset
            // is kept.
            float fOffsetRange = this.screenHeightF / yDpi;
            if (overlay.touchOffsetY > -this.screenHeightF / 2.0D
                    & overlay.touchOffsetY < this.screenHeightF / 2.0F - (fOffsetRange * 100.0F)) {
                this.verticalOffset = overlay.touchOffsetY;
            }

            // A change of field of view from the preferences also resends the height and the unit,
            // so the overlay redraws with the new angle.
            if (overlay.targetFov != this.fovDegrees) {
                overlay.targetFov = this.fovDegrees;
                overlay.setLensHeight(this.lensHeightCm / 100.0F);
                overlay.setUnitHeight(this.unitHeight);
                overlay.fovChanged = true;
            }
            // Example: a field of view of 60 gives tan 30 = 0.577. An offset of 300 px on an 1800
            // px screen gives atan(300/1800*2*0.577) = 0.19 rad, about 11 degrees, the marker's
            // angle from the optical axis.
            double targetTan = Math.tan(overlay.targetFov / 180 * pi / 2);
            double upperEdge = Math.atan(verticalOffset / this.screenHeightF * 2 * targetTan);

            // With accelZ = -0.5, asin(0.5) is 30 degrees, so the axis sits 60 degrees from
            // vertical; minus 11 degrees this gives a height angle of 49 degrees. If the argument
            // leaves -1..1, asin returns NaN, the test below fails and nothing is updated.
            double axisAngle = pi * 0.5F - Math.asin(-1 * accelScale * accelZ - accelBias);
            double heightAngleRad = axisAngle - upperEdge;
            double heightAngle = heightAngleRad / pi * 180;

            if (heightAngle > 10) { // below 10 degrees the distance counts as 'over infinity'
                // Continuing the example, 180 cm times tan 49 degrees is about 208 cm.
                this.groundDistance = (float) (lensHeightCm * Math.tan(heightAngleRad));

                // The accuracy is the change in distance when the angle grows by 0.2 degrees, so
                // it widens quickly as the height angle nears 90 degrees.
                float upperEdgeIncl = (float) (upperEdge + this.angleTolerance);
                float groundDistIncl = Math.abs((float) (lensHeightCm * Math.tan(axisAngle - upperEdgeIncl)) - this.groundDistance);
                ErrorLog.logMessage("ttX:" + this.accelX + "  Y:" + this.accelY + "  Z:" + this.accelZ);
                if ((heightAngleRad > 0) && (this.groundDistance > 0)) {
                    formatAccuracy(groundDistIncl);
                    overlay.setAccelX(accelX);
                    overlay.setAccelY(accelY);
                    overlay.setAccelZ(accelZ);
                    overlay.setGroundDistance(this.groundDistance / 100.0F);
                } else {
                    // A non-positive angle or distance is sent as 1000 m and leaves the accuracy
                    // label unchanged.
                    overlay.setAccelX(accelX);
                    overlay.setAccelY(accelY);
                    overlay.setAccelZ(accelZ);
                    overlay.setGroundDistance(1000.0F);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Hides the intro video when the screen leaves view.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (introVideo.getVisibility() == View.VISIBLE) {
            introVideo.setVisibility(View.GONE);
        }
    }

    /**
     * prefs is opened before super.onCreate and before everything else, and 'hieghtslider' is
     * reset to '0' on each launch. Permissions are requested, the ad, push and analytics SDKs are
     * started, and the field of view and unit are restored. The database is opened, and context,
     * rotation and the accelerometer are captured before initLayout, which depends on prefs and
     * context.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences.Editor editor;
        prefs = getSharedPreferences("easymeasure", 0);
        editor = prefs.edit();
        editor.putString("hieghtslider", "0");
        editor.commit();

        super.onCreate(savedInstanceState);
        // Installs a VM policy built with no checks, replacing the current one.
        StrictMode.VmPolicy policy = new
                StrictMode.VmPolicy.Builder().build();
        StrictMode.setVmPolicy(policy);
        // Set before the permission check, so it stays true when everything is already granted; a
        // request clears it.
        permissionGranted = true;
        Log.d("TAG", "Start ask");
        checkCameraAndStoragePermissions();
        Log.d("TAG", "End ask");
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });//initialize ads
        Pushwoosh.getInstance().registerForPushNotifications(); //initialize push

        // initialize analytics
        AppCenter.start(this.getApplication(), "YOUR_APP_CENTER_SECRET", Analytics.class, Crashes.class);

        float phoneFovDegrees = prefs.getFloat("defaultdegree", 60.0f);
        float userFovDegrees = prefs.getFloat("degree", phoneFovDegrees);
        // Without a stored unit, getDefaultUnit picks one from the locale.
        unitHeight = prefs.getInt("unitHeight", getDefaultUnit());
        this.fovDegrees = userFovDegrees;
        editor = prefs.edit();
        if (unitHeight == 2 || unitHeight == 0) {
            editor.putBoolean("bool", true);
        } else {
            editor.putBoolean("bool", false);
        }
        editor.commit();

        openDatabase();

        this.context = this;
        this.rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // hook up accelerometer sensor
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        initLayout();
        //setup listeners
        setClickListeners();

        // The callback returns true only when eventDate is null, declined is false and there have
        // been at least 3 launches; it also logs its arguments.
        d_2.d(this, new d_2.h() {
            @Override
            public boolean a(long launchCount, long expireDurationInMillis, long minimumLaunchTime, int minimumLaunchCount, int minimumDaysCount, Date eventDate, Date firstLaunchDate, boolean declined) {
                Log.d("TAG", "Launched: " + eventDate);
                Log.d("TAG", "Launched: " + declined);
                Log.d("TAG", "Launched: " + launchCount);
                if (eventDate == null & !declined & (launchCount >= 3))
                    return true;

                return false;
            }
        });
    }

    /**
     * Grid and box taps break out of the switch so the new flags reach the overlay at the end;
     * every other case returns without that step.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {


            // Leaves the intro for the measuring tools. Calling onResume directly recreates the
            // preview and overlay that playIntroVideo may have removed, and clearing
            // permissionGranted stops that call from showing an interstitial.
            case R.id.startmeasure_button:
                permissionGranted = false;
                videoLayout.setVisibility(View.GONE);
                zoomButton.setEnabled(true);
                gridButton.setEnabled(true);
                boxButton.setEnabled(true);
                flashButton.setEnabled(true);
                captureButton.setEnabled(true);
                pauseButton.setEnabled(true);
                unitChangeButton.setEnabled(true);
                settingsButton.setEnabled(true);
                videoThumb.setVisibility(View.GONE);
                videoTimeText.setText("");
                introVideo.setVisibility(View.GONE);
                dismissLayout.setVisibility(View.VISIBLE);
                bottomAdLayout.setVisibility(View.VISIBLE);
                EasyMeasure.this.onResume();
                return;

            case R.id.dismiss:
                dismissLayout.setVisibility(View.GONE);
                return;

            // Only checking the box stores the flag; unchecking it does not clear the stored
            // value.
            case R.id.donotshow_checkbox: {
                if (((CheckBox) v).isChecked()) {
                    SharedPreferences sharedPreferences = getSharedPreferences("easymeasure", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("show_first_screen_video", true);
                    editor.commit();
                }
            }
            return;

            case R.id.imageView1:
                introVideo.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.GONE);
                playIntroVideo();
                return;
            case R.id.settingsButton:
                openSettings();
                return;
            case R.id.zoomButton:
                if (!zoomOn) {
                    zoomButton.setImageResource(R.drawable.zoombuttonon);
                    zoomView.setVisibility(View.VISIBLE);
                    lensTarget.setVisibility(View.VISIBLE);
                    zoomOn = true;
                } else {
                    zoomButton.setImageResource(R.drawable.zoombuttonoff);
                    zoomView.setVisibility(View.GONE);
                    lensTarget.setVisibility(View.GONE);
                    zoomOn = false;
                }
                return;
            case R.id.gridDisplay:
                if (gridOn) {
                    gridButton.setImageResource(R.drawable.gridbuttonoff);
                    gridOn = false;
                } else {
                    gridButton.setImageResource(R.drawable.gridbuttonon);
                    showGrid();
                    gridOn = true;
                }
                break;

            case R.id.boxDisplay: {
                this.restoreMode = prefs.getInt("restore", 0);
                // Turning the box on requires restore mode 1. Otherwise the upgrade screen opens
                // and the button goes back to off.
                if (!boxDisplayOn) {
                    if (this.restoreMode != 1) {
                        boxButton.setImageResource(R.drawable.boxbuttonon);
                        openUpgradeScreen();
                    }
                    if (this.restoreMode == 1) {
                        boxButton.setImageResource(R.drawable.boxbuttonon);
                        boxDisplayOn = true;
                    } else {
                        boxButton.setImageResource(R.drawable.boxbuttonoff);
                        boxDisplayOn = false;
                    }
                } else {
                    boxButton.setImageResource(R.drawable.boxbuttonoff);
                    boxDisplayOn = false;
                }
            }
            break;
            case R.id.flashlightswitch:
                this.toggleFlash();
                return;
            case R.id.captureButton:
                Log.d("TAG", "Start ask");
                boolean hasStorage = this.hasStoragePermission();
                Log.d("TAG", "End ask");
                if (!hasStorage) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Please provide EasyMeasure permission to store photos in your photo album. Go to Settings > App Permissions.")
                            .setCancelable(false)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int id) {
                                    EasyMeasure.this.refreshDisplay();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    boolean permissionCamera = this.checkCameraPermission();
                    Log.d("TAG", "End ask");
                    if (!permissionCamera) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage("Please provide EasyMeasure permission to access your camera. Go to Settings > App Permissions.")
                                .setCancelable(false)
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        EasyMeasure.this.refreshDisplay();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        // a paused frame is saved together with the current overlay
                        if (pendingPhoto != null) {
                            View content = EasyMeasure.cameraContainer;
                            Bitmap capture = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(capture);
                            content.draw(canvas);


                            new SaveImageTask(capture).execute(pendingPhoto);
                        } else {
                            this.takePhoto();
                        }
                    }
                }
                return;
            // Toggles pause. Pausing stops the orientation tracker and takes a picture whose
            // callback keeps the frame and stops the preview. Resuming restarts the tracker and
            // the preview, recreating the preview view if onPause removed it.
            case R.id.pauseButton:
                pendingPhoto = null;
                if (this.previewRunning) {
                    this.previewRunning = false;
                    if (tracker != null) {
                        tracker.stop();
                    }
                    takePictureAndStop();
                } else {
                    this.previewRunning = true;
                    if (tracker != null) {
                        tracker.start();
                    }
                    if (cameraView == null) {
                        Log.d("CAMERA", "Setup new screen ");
                        cameraView = new CameraPreview(this, false);
                        cameraContainer.addView(cameraView, 0);
                    } else if (CameraPreview.camera != null) {
                        try {
                            SurfaceHolder previewSurface = cameraView.getHolder();
                            previewSurface.addCallback(cameraView);
                            CameraPreview.camera.setPreviewDisplay(previewSurface);
                            CameraPreview.camera.startPreview();
                        } catch (Exception e) {
                            String stack = e.getLocalizedMessage();
                            Log.d("Exception", stack);
                        }
                    }
                }

                this.updatePauseIcon();
                return;
            case R.id.unitChange:
                ++this.unitClickCount;
                this.cycleUnit();
                return;
            case R.id.Upgrade: {
                Intent intent;
                // Both paths pause the overlay first. Restore mode 1 opens DynamicPhotos; mode 0
                // opens the upgrade screen.
                if (this.restoreMode == 1) {
                    measureView.onPause();
                    intent = new Intent(context, DynamicPhotos.class);
                } else {
                    measureView.onPause();
                    intent = new Intent(context, Upgrade_Box_Screen.class);
                }
                startActivity(intent);
                return;
            }
            default:
                return;
        }

        this.measureView.setDisplayFlags(this.gridOn, this.boxDisplayOn);
    }

    /**
     * Only logs the new orientation; the layout is not rebuilt.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ErrorLog.logMessage("screenTurned" + 0);
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                ErrorLog.logMessage("screenTurned" + 1);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                ErrorLog.logMessage("screenTurned" + 0);
                break;
            default:
                return;
        }
    }

    /**
     * Undoes what onResume sets up: the sensor listener, the tracker, the overlay and the camera
     * preview view, and it hides both toolbars. onResume rebuilds each of these.
     */
    @Override
    protected void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this);
        if (adView != null) {
            adView.pause();
        }
        if (topBar != null) {
            topBar.setVisibility(View.INVISIBLE);
        }
        if (bottomBar != null) {
            bottomBar.setVisibility(View.INVISIBLE);
        }
        if (tracker != null) {
            tracker.stop();
        }
        if (measureView != null) {
            measureView.onPause();
        }

        if (cameraView != null) {
            Log.d("CAMERA", "stop the camera");
            cameraContainer.removeView(cameraView);
            cameraView = null;
        }

    }

    /**
     * Detaches the ad view from its parent before destroying it, and closes the database opened in
     * onCreate.
     */
    @Override
    protected void onDestroy() {
        Log.d("TAG", "ON DESTROY CALLED");
        if (adView != null) {
            ViewGroup parent = (ViewGroup) adView.getParent();
            if (parent != null)
                parent.removeView(adView);
            adView.destroy();
        }
        if (database != null) {
            database.close();
        }
        super.onDestroy();
    }

    /**
     * Any result clears permissionGranted, so the resume that follows the permission dialog skips
     * the interstitial; onResume then sets it back.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        this.permissionGranted = false;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d("TAG", "Permission: " + permissions[0] + "was " + grantResults[0]);
        }
    }

    /**
     * Re-reads the unit and the field of view, may show an interstitial, and restores slider state
     * while updatingSlider is set. It then restarts the tracker and the overlay, recreates the
     * preview if needed and re-adds the overlay.
     */
    @Override
    protected void onResume() {
        Log.d("TAG", "RESUME");
        super.onResume();
        sensorManager.registerListener(this, accelerometer,
                SensorManager.SENSOR_DELAY_NORMAL);
        if (adView != null) {
            adView.resume();
        }
        float phoneFovDegrees = prefs.getFloat("defaultdegree", 60.0f);
        float userFovDegrees = prefs.getFloat("degree", phoneFovDegrees);
        unitHeight = prefs.getInt("unitHeight", getDefaultUnit());
        SharedPreferences.Editor editor = prefs.edit();
        if (unitHeight == 2 || unitHeight == 0) {
            editor.putBoolean("bool", true);
        } else {
            editor.putBoolean("bool", false);
        }
        editor.commit();
        this.fovDegrees = userFovDegrees;

        this.restoreMode = prefs.getInt("restore", 0);
        if (this.restoreMode == 0) {
            if (permissionGranted) {
                if (interstitialAd != null)
                    interstitialAd.show(this);
                else {
                    Log.d("TAG", "The interstitial wasn't loaded yet.");
                }
            }
        }
        this.permissionGranted = true; // set to true after returning from Permission Activity
        this.updatingSlider = true;
        this.restoreState();
        if (tracker != null) {
            tracker.start();
        }
        if (measureView != null) {
            measureView.onResume();
        }
        if (cameraView == null) {
            Log.d("CAMERA", "Setup new screen ");
            cameraView = new CameraPreview(context, false);
            cameraContainer.addView(cameraView, 0);
        }
        // The overlay is removed and added again because addView throws IllegalStateException for
        // a view that still has a parent; playIntroVideo may also have emptied this layout.
        if (gridLayout != null) {
            gridLayout.removeAllViews();
        }
        gridLayout.addView(measureView);

        this.updateLensHeightDisplay();
        this.updatingSlider = false;

        // A screen resumed while paused restarts the camera preview and leaves pause mode.
        if (!this.previewRunning) {
            if (CameraPreview.camera != null) {
                try {
                    SurfaceHolder previewSurface = cameraView.getHolder();
                    previewSurface.addCallback(cameraView);
                    CameraPreview.camera.setPreviewDisplay(previewSurface);
                    CameraPreview.camera.startPreview();
                } catch (Exception e) {
                    String stack = e.getLocalizedMessage();
                    Log.d("Exception", stack);
                }
            }
        }
        this.previewRunning = true;
        this.updatePauseIcon();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Do nothing.
    }

    /**
     * Must run on the UI thread, which is why saveMeasurement posts it there. The title and
     * message views are looked up after show because the dialog builds them at that point; the
     * title id is resolved by name from the platform resources.
     */
    public void showSdCardAlert() {
        this.alertBuilder = new AlertDialog.Builder(this.context, AlertDialog.THEME_HOLO_LIGHT);
        this.alertBuilder.setInverseBackgroundForced(true);
        this.alertBuilder.setTitle("Alert")
                .setMessage("No SD card found to save image.\nPlease insert image card")
                .setCancelable(false)
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });
        AlertDialog alertDialog = this.alertBuilder.create();
        alertDialog.show();
        this.handler.post(this.refreshTask);
        int titleId = this.getResources().getIdentifier("alertTitle",
                "id", "android");
        TextView titleView = (TextView) alertDialog
                .findViewById(titleId);
        TextView msg = (TextView) alertDialog
                .findViewById(android.R.id.message);
        msg.setTextSize(14);
        msg.setGravity(Gravity.CENTER_HORIZONTAL);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
    }

    /**
     * Returns the distance marker image, whose center processPreviewFrame maps into the zoom crop.
     */
    @Override
    public ImageView getPreviewImage() {
        return this.movingDistanceImage;
    }

    @Override
    public void setSize(int w, int h) {
    }

    /**
     * Shows the pause icon while the preview is live and the play icon while it is paused.
     */
    public void updatePauseIcon() {
        if (this.previewRunning) {
            this.pauseButton.setImageResource(R.drawable.pause);
        } else {
            this.pauseButton.setImageResource(R.drawable.play);
        }

    }

    /**
     * Returns movementImage, whose touches initLayout forwards to the overlay as source 2.
     */
    @Override
    public ImageView getOverlayImage() {
        return this.movementImage;
    }

    @Override
    public void refresh() {
    }

    /**
     * Reuses rowValues, whose keys are overwritten on each call, to insert one row: image name,
     * filtered acceleration, overlay center, depth and corner size, and lens height in
     * centimeters. It then logs every stored image name. Any exception, including a null database
     * or rowValues after a failed open, is logged and swallowed.
     */
    public void insertPointRecord(String imageName) {
        try {
            ErrorLog.logMessage("DB Values : "
                    + this.accelX + "-" + this.accelY + "-" + this.accelZ + "-" + this.measureView.centerX + "-" + this.measureView.groundDepth + "-" + this.measureView.cornerWidth
                    + "-" + this.measureView.cornerHeight + "-" + this.lensHeightCm);


            rowValues.put("imageName", imageName);
            rowValues.put("accelX", accelX);
            rowValues.put("accelY", accelY);
            rowValues.put("accelZ", accelZ);
            rowValues.put("SideDistance", measureView.centerX);
            rowValues.put("ConstanceGroundDistance", measureView.groundDepth);
            rowValues.put("sqwidth", measureView.cornerWidth);
            rowValues.put("sqheight", measureView.cornerHeight);
            rowValues.put("lensHeight", lensHeightCm);
            long rowId1 = database.insert("pointTB", null,
                    rowValues);

            ErrorLog.logMessage(rowId1 != -1 ? "Insert Successfully"
                    : "Insert Failed");

            Cursor cursor = database
                    .rawQuery(
                            "select * from pointTB",
                            null);

            // Walks every row from the first; an empty table skips the loop.
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                do {
                    int imageNamelColIndex = cursor.getColumnIndex("imageName");
                    if (imageNamelColIndex >= 0) {
                        ErrorLog.logMessage("ImageName : " + cursor.getString(imageNamelColIndex));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            ErrorLog.logException(e);
        }
    }

    /**
     * Returns the lens target, which is shown only while zoom is on.
     */
    @Override
    public ImageView getIconImage() {
        return this.lensTarget;
    }

    /**
     * Example: lowPassFilter's clamp(1.5 - 1, 0, 1) returns 0.5; clamp(-1, 0, 1) returns 0.
     */
    double clamp(double value, double min, double max) {
        if (value > max) return max;
        if (value < min) return min;
        return value;
    }

    /**
     * Euclidean length of a three-component vector, used to compare acceleration magnitudes.
     */
    double vectorLength(double a, double b, double c) {
        return Math.sqrt(a * a + b * b + c * c);
    }

    /**
     * Returns 1, a feet-and-inches code, for the locale countries US, LR and MM, and 0,
     * centimeters, for every other country, including an empty one.
     */
    public int getDefaultUnit() {
        String country = Locale.getDefault().getCountry();
        Log.d("LOCALE", country);
        if ("US".equals(country)) return 1;
        if ("LR".equals(country)) return 1;
        if ("MM".equals(country)) return 1;
        return 0;
    }


}
