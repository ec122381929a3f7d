/*
 * Checks the main screen's toolbar: box mode locked behind the upgrade, the zoom crop taken from
 * preview frames, the torch, pause, capture with its save and share, and the settings and upgrade
 * buttons. setUp clears the static camera and preview that EasyMeasure and CameraPreview share,
 * then boots the simulated device. tearDown releases any camera a test opened. start() can grant
 * camera permission and then launches past the intro. Tests that need a preview call
 * Device.openCamera afterwards, since it uses the activity's preview view. Capture saves in the
 * background, so captureResult polls for its result dialog. CropRecorder and Device.JpegCamera
 * replace YuvImage compression and picture taking for the tests that name them.
 */
package com.renravel.easymeasure;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.easy.measure.dynamicphoto.DynamicPhotos;
import com.easy.measure.views.CameraPreview;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.io.OutputStream;
import java.nio.file.Files;

import app.overlay.DistanceOverlay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's tools: box, zoom, flash, pause, capture and share, settings and upgrade. */
@RunWith(RobolectricTestRunner.class)
public class MainToolsTest {
    /**
     * Feet-and-inches text such as 3' 7''. The box texts are expected in this form.
     */
    private static final String LENGTH = "\\d+' \\d+''";
    private ActivityController<EasyMeasure> controller;
    private EasyMeasure activity;

    @Before
    public void setUp() {
        // Cleared before launch so that openCamera finds this test's preview, not a stale one.
        EasyMeasure.cameraView = null;
        CameraPreview.camera = null;
        Settings.useMetric = true;
        Device.boot();
    }

    @After
    public void tearDown() {
        // Releases any camera opened through Device.openCamera.
        if (CameraPreview.camera != null) {
            CameraPreview.camera.release();
        }
        CameraPreview.camera = null;
        EasyMeasure.cameraView = null;
    }

    private void start(boolean cameraAllowed) {
        if (cameraAllowed) {
            // Granted before launch. Without it, capture asks for the permission instead.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        controller = Device.startMain(true);
        activity = controller.get();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private int image(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private DistanceOverlay overlay() {
        return (DistanceOverlay) ((ViewGroup) view(R.id.gridLayout)).getChildAt(0);
    }

    /** Drags the box's movement image, as a finger on the screen does, from its centre. */
    private void dragBox() {
        View handle = view(R.id.movment);
        int[] at = new int[2];
        handle.getLocationOnScreen(at);
        float x = at[0] + handle.getWidth() / 2.0F;
        float y = at[1] + handle.getHeight() / 2.0F;
        // Dispatched through the window's decor view, so the screen coordinates are routed as a
        // real touch would be.
        View screen = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The move goes 10 px right and 10 px up, so both width and height become nonzero.
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + 10, y - 10, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + 10, y - 10, 0));
        Device.idle();
    }

    /** Waits for the capture's background save to end in its result dialog. */
    private AlertDialog captureResult() throws InterruptedException {
        Device.click(activity, R.id.captureButton);
        // Polls up to 400 × 50 ms, idling each time so that the save's posted results run.
        for (int i = 0; i < 400; i++) {
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            // Skips the progress dialog shown during the save, and any dialog that is no longer
            // showing.
            if (dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(50);
            Device.idle();
        }
        throw new AssertionError("no result dialog");
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private void assertBoxShown(boolean shown) {
        // A hidden box uses INVISIBLE, not GONE.
        int visibility = shown ? View.VISIBLE : View.INVISIBLE;
        assertEquals(shown ? R.drawable.boxbuttonon : R.drawable.boxbuttonoff, image(R.id.boxDisplay));
        assertEquals(visibility, view(R.id.movment).getVisibility());
        assertEquals(visibility, view(R.id.moving_tvDistanceRight).getVisibility());
        assertEquals(visibility, view(R.id.moving_tvDistanceTop).getVisibility());
    }

    @Test
    public void boxOpensTheUpgradeUntilBoughtThenMeasuresWidthAndHeight() {
        start(true);
        Device.tilt(30);
        Device.click(activity, R.id.boxDisplay);
        // Without the purchase, the box button opens the upgrade screen and the box stays hidden.
        assertEquals(Upgrade_Box_Screen.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertBoxShown(false);

        Device.buy();
        Device.click(activity, R.id.boxDisplay);
        assertBoxShown(true);
        // After buying, the same button shows the box and starts no screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("0' 0''", text(R.id.moving_tvDistanceRight));
        dragBox();
        String width = text(R.id.moving_tvDistanceRight);
        String height = text(R.id.moving_tvDistanceTop);
        // Both texts are in feet and inches and nonzero after the drag.
        assertTrue(width, width.matches(LENGTH) && !width.equals("0' 0''"));
        assertTrue(height, height.matches(LENGTH) && !height.equals("0' 0''"));

        Device.click(activity, R.id.boxDisplay);
        assertBoxShown(false);
    }

    /** Records where the frame is cropped for the zoom view. */
    @Implements(YuvImage.class)
    public static class CropRecorder {
        /**
         * The last crop rectangle passed in, overwritten on each frame.
         */
        static Rect crop;

        @Implementation
        protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
            // Copied so that later changes the caller makes to its rectangle do not alter what the
            // test reads.
            crop = new Rect(rectangle);
            // Reports success so the zoom path carries on.
            return true;
        }
    }

    @Test
    @Config(shadows = CropRecorder.class)
    public void previewFramesGiveThePictureSizeAndTheZoomView() {
        start(false);
        // Needs the preview that start() created.
        Camera camera = Device.openCamera();
        // the preview is upright on the portrait screen and as large as it
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        Point screen = activity.getScreenSize();
        Camera.Size preview = camera.getParameters().getPreviewSize();
        // Width and height are swapped: the preview size is landscape and the screen portrait,
        // with the display rotated 90 degrees.
        assertEquals(screen.y, preview.width);
        assertEquals(screen.x, preview.height);
        // The first frame passes the camera's picture size to the overlay.
        Device.frame();
        Camera.Size picture = camera.getParameters().getPictureSize();
        assertEquals(picture.width, overlay().pictureWidth);
        assertEquals(picture.height, overlay().pictureHeight);
        ImageView zoom = view(R.id.zoomview);
        // The zoom view stays empty while zoom is off.
        assertNull(zoom.getDrawable());

        Device.click(activity, R.id.zoomButton);
        // With zoom on, the next frame is cropped around the marker.
        Device.frame();
        // 50 px square on the marker, which is centred across the screen two thirds down it; the
        // frame's long side runs down the screen
        Rect crop = CropRecorder.crop;
        assertEquals(50, crop.width());
        assertEquals(50, crop.height());
        assertEquals(screen.y * 2 / 3.0F, crop.exactCenterX(), 1.0F);
        assertEquals(screen.x / 2.0F, crop.exactCenterY(), 1.0F);
        assertNotNull(zoom.getDrawable());
        assertEquals(View.VISIBLE, zoom.getVisibility());
        assertEquals(View.VISIBLE, view(R.id.lens_target).getVisibility());
        assertEquals(R.drawable.zoombuttonon, image(R.id.zoomButton));

        Device.click(activity, R.id.zoomButton);
        // A second click hides the zoom view and its target again.
        assertEquals(View.GONE, zoom.getVisibility());
        assertEquals(View.GONE, view(R.id.lens_target).getVisibility());
    }

    @Test
    public void flashSwitchesTheTorchOrSaysItIsMissing() {
        start(false);
        Camera camera = Device.openCamera();
        Device.click(activity, R.id.flashlightswitch);
        // With no flash feature declared, a toast appears and the torch is not set.
        assertEquals("Flash light not available.", ShadowToast.getTextOfLatestToast());
        assertNotEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());

        // Once the feature is declared, each click toggles the torch mode and the button
        // background.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        View flash = view(R.id.flashlightswitch);
        Device.click(activity, R.id.flashlightswitch);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertEquals(R.drawable.flashbuttonon, shadowOf(flash.getBackground()).getCreatedFromResId());
        Device.click(activity, R.id.flashlightswitch);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertEquals(R.drawable.flashbuttonoff, shadowOf(flash.getBackground()).getCreatedFromResId());
    }

    @Test
    public void pauseFreezesThePreviewAndAgainResumesIt() {
        start(false);
        Camera camera = Device.openCamera();
        // openCamera creates the preview surface, which starts the preview.
        assertTrue(shadowOf(camera).isPreviewing());
        Device.click(activity, R.id.pauseButton);
        assertFalse(shadowOf(camera).isPreviewing());
        // While paused, the button shows the play icon.
        assertEquals(R.drawable.play, image(R.id.pauseButton));
        Device.click(activity, R.id.pauseButton);
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(R.drawable.pause, image(R.id.pauseButton));
    }

    @Test
    @Config(shadows = Device.JpegCamera.class)
    public void captureSavesTheMeasurementEverywhereAndShares() throws Exception {
        // Bought before launch, so the activity starts already upgraded.
        Device.buy();
        start(true);
        Device.openCamera();
        Device.tilt(30);
        dragBox();
        ContentResolver resolver = activity.getContentResolver();
        // the shadow resolver numbers its inserts from 1
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        // The gallery copy is written into this stream.
        shadowOf(resolver).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), gallery);

        AlertDialog dialog = captureResult();
        assertTrue(message(dialog), message(dialog).startsWith("Image saved to Photo Album."));
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Share", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        // the PNG in the app folder, named after the distance shown
        File[] saved = new File(activity.getExternalFilesDir(null), "EasyMeasure").listFiles();
        assertEquals(1, saved.length);
        String name = saved[0].getName();
        assertTrue(name, Uri.decode(name).endsWith("(" + text(R.id.moving_tvdistancevalue) + ").PNG"));
        byte[] png = Files.readAllBytes(saved[0].toPath());
        // PNG files begin with byte 0x89 followed by "PNG".
        assertEquals("PNG", new String(png, 1, 3));
        View screen = EasyMeasure.cameraContainer;
        // In a PNG, the IHDR width and height are big-endian ints at bytes 16 and 20, which is
        // ByteBuffer's default order. The picture matches cameraContainer's size.
        assertEquals(screen.getWidth(), ByteBuffer.wrap(png, 16, 4).getInt());
        assertEquals(screen.getHeight(), ByteBuffer.wrap(png, 20, 4).getInt());
        // the gallery copy
        assertEquals(name + ".png", shadowOf(resolver).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // The gallery copy is byte for byte the same as the saved PNG.
        assertArrayEquals(png, gallery.toByteArray());
        // restore mode: the raw photo and the measurement row
        assertTrue(new File(activity.getFilesDir(), name).length() > 0);
        DistanceOverlay box = overlay();
        // The measurement row is keyed by the saved file's name in table pointTB.
        try (SQLiteDatabase db = activity.openOrCreateDatabase("PointsDB", 0, null);
             Cursor row = db.rawQuery("select SideDistance, ConstanceGroundDistance, sqwidth, sqheight, lensHeight"
                     + " from pointTB where imageName = ?", new String[]{name})) {
            assertTrue(row.moveToFirst());
            // A nonzero box width keeps the checks below from passing on zeros.
            assertNotEquals(0.0F, box.cornerWidth, 0.0F);
            assertEquals(box.centerX, row.getFloat(0), 1e-4F);
            assertEquals(box.groundDepth, row.getFloat(1), 1e-4F);
            assertEquals(box.cornerWidth, row.getFloat(2), 1e-4F);
            assertEquals(box.cornerHeight, row.getFloat(3), 1e-4F);
            // 180 cm is the lens height used when none is stored, as in AccuracyTest.
            assertEquals(180.0F, row.getFloat(4), 0.0F);
        }

        // The negative button, Share, opens a chooser that wraps the send intent.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Device.idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // the receiving app is granted reading the saved PNG
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The stream is the FileProvider URI for the saved PNG, under the app's authority.
        assertEquals(FileProvider.getUriForFile(activity, "com.renravel.easymeasure.fileProvider", saved[0]),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    @Config(shadows = Device.JpegCamera.class)
    public void captureThatCannotWriteShowsTheFailureDialog() throws Exception {
        start(true);
        Device.openCamera();
        // a file stands where the app folder should be
        File folder = new File(activity.getExternalFilesDir(null), "EasyMeasure");
        // The app folder already exists after launch, since delete must succeed. A plain file then
        // takes its place, so the save fails.
        assertTrue(folder.delete() && folder.createNewFile());
        String message = message(captureResult());
        assertTrue(message, message.startsWith("Saving of photo failed :( Please try again."));
    }

    @Test
    public void captureWithoutCameraPermissionAsksForIt() {
        start(false);
        // Without camera permission, capture shows a dialog that asks for it.
        Device.click(activity, R.id.captureButton);
        assertEquals("Please provide EasyMeasure permission to access your camera. Go to Settings > App Permissions.",
                message((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void settingsAndUpgradeButtonsOpenTheirScreens() {
        start(false);
        Device.click(activity, R.id.settingsButton);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.class.getName(), settings.getComponent().getClassName());
        // The settings intent carries the lens height extra, hightValInMeter.
        assertTrue(settings.hasExtra("hightValInMeter"));
        Device.click(activity, R.id.Upgrade);
        assertEquals(Upgrade_Box_Screen.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        Device.buy();
        // Pausing and resuming lets the activity pick up the purchase. After that, Upgrade opens
        // DynamicPhotos instead of the upgrade screen.
        controller.pause().resume();
        Device.click(activity, R.id.Upgrade);
        assertEquals(DynamicPhotos.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
