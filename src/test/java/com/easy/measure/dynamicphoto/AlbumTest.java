/*
 * Tests the album screen, DynamicPhotos, on photos made by a real capture on the main screen, and
 * its helpers are shared with PhotoEditingTest. capture boots the simulated device, buys, opens
 * the camera, tilts it, drags the box open and taps capture, then waits for the dialog that
 * follows saving. openAlbum starts the album and waits for its rows. Static fields across the app
 * hold the camera, the album's items and the editor's state, so reset clears them after every test
 * to keep tests apart.
 */
package com.easy.measure.dynamicphoto;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.easy.measure.views.CameraPreview;
import com.renravel.easymeasure.Device;
import com.renravel.easymeasure.EasyMeasure;
import com.renravel.easymeasure.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The in-app album of stored measurement photos; the photos are captured on the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.JpegCamera.class)
public class AlbumTest {
    /**
     * Set by openAlbum. The edit-button and started-activity checks read this instance.
     */
    private DynamicPhotos album;

    /** Where the app saves its PNGs. */
    static File dir() {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "EasyMeasure");
    }

    /**
     * Buys, measures with the box dragged open and captures on the main screen; returns the
     * footer, header and status texts it showed.
     */
    static List<String> capture() {
        Device.boot();
        Device.buy();
        // Granted before the main screen starts, so it finds the permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        EasyMeasure main = Device.startMain(true).get();
        Device.openCamera();
        Device.tilt(30);
        // Dragging the box handle to (250, 100) opens the box, so the header and status show a
        // width and height before the texts are read.
        drag(main, R.id.movment, 250, 100);
        // Read before the capture so the album and editor can later be compared with what the main
        // screen showed.
        List<String> shown = texts(main);
        Device.click(main, R.id.captureButton);
        // A ProgressDialog shows while the photo is saved. The wait ends only when a different
        // dialog has replaced it.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shown;
    }

    /** The footer (distance), header (box width) and status (box height) texts. */
    static List<String> texts(Activity a) {
        View v = a.getWindow().getDecorView();
        return Arrays.asList(text(v, R.id.moving_tvdistancevalue), text(v, R.id.moving_tvDistanceRight),
                text(v, R.id.moving_tvDistanceTop));
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static void drag(Activity a, int id, float x, float y) {
        // Only an ACTION_MOVE is sent, with no DOWN first, and its coordinates are local to that
        // view. Device.idle then runs whatever the move posted to the main looper.
        a.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
        Device.idle();
    }

    /** Background tasks run on real threads: idles the main looper until done. */
    static void await(BooleanSupplier done) {
        // Polls up to 400 times at 50 ms, about 20 seconds in all, and idles the looper each round
        // so results that background threads post back get delivered.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            Device.idle();
        }
        // A last check, so a condition still false at the limit fails the test instead of passing
        // silently.
        assertTrue(done.getAsBoolean());
    }

    @After
    public void reset() {
        // Clears every static the screens leave behind. The next test's activities then start with
        // no camera, list items, measurements or editor state from this one.
        EasyMeasure.cameraView = null;
        CameraPreview.camera = null;
        PhotoAdapter.items = null;
        DynamicPhotos.measurements = null;
        DynamicPhotoEditing.frameLayout = null;
        DynamicPhotoEditing.context2 = null;
        DynamicPhotoEditing.imagePath = null;
    }

    private ListView openAlbum(int rows) {
        album = Robolectric.buildActivity(DynamicPhotos.class).setup().get();
        ListView list = album.findViewById(R.id.dynamicPhotoListView);
        // Rows are built from the files after the album starts, so the count is polled rather than
        // read once.
        await(() -> list.getChildCount() == rows);
        return list;
    }

    @Test
    public void listsSavedPhotoWithDateDistanceAndThumbnail() throws Exception {
        // a stray file with no distance in its name, listed before the photos, hides none of them
        assertTrue(dir().mkdirs() && new File(dir(), "stray").createNewFile());
        List<String> shown = capture();
        // the album parses any such name: the title before "(", the distance inside
        Files.copy(new File(dir(), dir().list((folder, file) -> file.contains("("))[0]).toPath(),
                new File(dir(), Uri.encode("Garden door(5' 11'').PNG")).toPath());
        // Adds stray files, up to 100 tries, until a stray name comes first in the listing,
        // because File.list gives no set order.
        for (int i = 0; i < 100 && !dir().list()[0].startsWith("stray"); i++) {
            assertTrue(new File(dir(), "stray" + i).createNewFile());
        }
        // Exactly two rows must appear although the folder also holds stray files. These are the
        // captured photo and its copy, so names without a distance make no rows.
        ListView list = openAlbum(2);
        Map<String, String> rows = new HashMap<>();
        for (int i = 0; i < 2; i++) {
            View row = list.getChildAt(i);
            // Rows are keyed by title because their order is not checked. Each thumbnail must hold
            // a decoded bitmap.
            rows.put(text(row, R.id.title1), text(row, R.id.distance));
            ImageView thumb = row.findViewById(R.id.list_image);
            assertNotNull(((BitmapDrawable) thumb.getDrawable()).getBitmap());
        }
        assertEquals("Measured Distance : 5' 11''", rows.remove("Garden door"));
        // The captured photo's title is its save time, matched as yyyy-MM-dd HH:mm:ss. Its
        // distance must equal the footer text shown before the capture.
        String date = rows.keySet().iterator().next();
        assertTrue(date, date.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("Measured Distance : " + shown.get(0), rows.get(date));
    }

    @Test
    public void editShowsDeleteIconsAndDeleteRemovesFilesAndRow() {
        capture();
        // After a single capture, the only file in the folder is the saved photo.
        String name = dir().list()[0];
        ListView list = openAlbum(1);
        // Delete icons stay hidden until edit mode is turned on.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.delete).getVisibility());
        Device.click(album, R.id.edit_btn);
        assertEquals("Done", ((Button) album.findViewById(R.id.edit_btn)).getText().toString());
        View delete = list.getChildAt(0).findViewById(R.id.delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        Device.idle();
        // Deleting removes the PNG from the external folder, removes any copy under the internal
        // files directory, and drops the row.
        assertFalse(new File(dir(), name).exists());
        assertFalse(new File(album.getFilesDir(), name).exists());
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void rowOpensEditorWithItsImage() {
        capture();
        ListView list = openAlbum(1);
        list.getChildAt(0).performClick();
        // Tapping a row starts DynamicPhotoEditing with the bare file name, not a full path, in
        // CurrentImagePath.
        Intent next = shadowOf(album).getNextStartedActivity();
        assertEquals(DynamicPhotoEditing.class.getName(), next.getComponent().getClassName());
        assertEquals(dir().list()[0], next.getStringExtra("CurrentImagePath"));
    }
}
