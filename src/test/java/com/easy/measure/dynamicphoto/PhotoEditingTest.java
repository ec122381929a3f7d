/*
 * Tests DynamicPhotoEditing on a photo just captured through AlbumTest.capture: its overlay texts,
 * drags, unit switching, grid and box toggles, undo, save, share and done. edit captures, opens
 * the editor on the saved file's name and waits until the photo view is attached. shown keeps the
 * texts the main screen showed at capture, which the editor must show again when it opens and
 * after undo. reset reuses the album test's clearing of app statics.
 */
package com.easy.measure.dynamicphoto;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import app.overlay.PhotoSurfaceView;

import com.renravel.easymeasure.Device;
import com.renravel.easymeasure.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.easy.measure.dynamicphoto.AlbumTest.drag;
import static com.easy.measure.dynamicphoto.AlbumTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The photo editor on a photo captured on the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.JpegCamera.class)
public class PhotoEditingTest {
    /**
     * Texts from capture time, compared with the editor's texts after opening and after undo.
     */
    private List<String> shown;
    /**
     * Name of the saved PNG, which is also the key of its row in the PointsDB table.
     */
    private String name;

    @After
    public void reset() {
        new AlbumTest().reset();
    }

    /**
     * The photo view joins the frame layout only after loading finishes off the main thread, so
     * edit waits for it before returning.
     */
    private DynamicPhotoEditing edit() {
        shown = AlbumTest.capture();
        name = AlbumTest.dir().list()[0];
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DynamicPhotoEditing.class)
                .putExtra("CurrentImagePath", name);
        DynamicPhotoEditing editor = Robolectric.buildActivity(DynamicPhotoEditing.class, intent).setup().get();
        AlbumTest.await(() -> photo(editor) != null);
        return editor;
    }

    private static PhotoSurfaceView photo(DynamicPhotoEditing editor) {
        View first = ((FrameLayout) editor.findViewById(R.id.frameLayoutCalLayout)).getChildAt(0);
        // Null until the loaded photo view is the first child, and await polls on that.
        return first instanceof PhotoSurfaceView ? (PhotoSurfaceView) first : null;
    }

    private static int icon(DynamicPhotoEditing editor, int id) {
        // The resource id the icon's drawable was made from, which tells the on and off states
        // apart.
        return shadowOf(((ImageView) editor.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The footer, header and status texts, then the accuracy text. */
    private static List<String> allTexts(DynamicPhotoEditing editor) {
        List<String> all = new ArrayList<>(texts(editor));
        all.add(AlbumTest.text(editor.getWindow().getDecorView(), R.id.accuracyView));
        return all;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void opensStoredPhotoWithOverlayFromItsRow() {
        DynamicPhotoEditing editor = edit();
        // no title bar: the screen the editor measures with is all its own
        assertEquals(editor.getScreenSize().y, editor.findViewById(android.R.id.content).getHeight());
        // the 640x480 JPEG turned upright
        assertEquals(480, photo(editor).photo.getWidth());
        assertEquals(640, photo(editor).photo.getHeight());
        // Opening restores the measurement stored with the photo, so the texts match those shown
        // at capture.
        assertEquals(shown, texts(editor));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.moving_tvDistanceRight).getVisibility());
    }

    @Test
    public void markerDragRemeasuresAndZoomFollowsBoxDragResizes() {
        DynamicPhotoEditing editor = edit();
        PhotoSurfaceView photo = photo(editor);
        // Called directly so the view runs its surface setup before the drags.
        photo.surfaceCreated(photo.getHolder());
        List<String> opened = allTexts(editor);
        // Moving the distance marker changes both the footer distance and the accuracy text.
        drag(editor, R.id.moving_tvdistancevalue, 160, 60);
        List<String> moved = allTexts(editor);
        assertNotEquals(opened.get(0), moved.get(0));
        assertNotEquals(opened.get(3), moved.get(3));
        // the drag measures as the editor does
        editor.updateLensPosition();
        assertEquals(moved, allTexts(editor));
        ImageView zoom = editor.findViewById(R.id.zoomview);
        // After the marker drag, the zoom view holds a bitmap 50 pixels wide.
        assertEquals(50, ((BitmapDrawable) zoom.getDrawable()).getBitmap().getWidth());
        drag(editor, R.id.movment, 100, 150);
        // Dragging the box handle changes the header and status, which are the box width and
        // height.
        assertNotEquals(moved.subList(1, 3), texts(editor).subList(1, 3));
    }

    @Test
    public void unitGridBoxButtonsAndUndo() {
        DynamicPhotoEditing editor = edit();
        // Four taps step through in, yd, cm and m. A fifth tap returns to the unit used at
        // capture, so the cycle has five units.
        for (String unit : new String[]{" in", " yd", " cm", " m"}) {
            Device.click(editor, R.id.unitChange);
            assertTrue(texts(editor).get(0).endsWith(unit));
        }
        Device.click(editor, R.id.unitChange);
        assertEquals(shown, texts(editor));

        // 81 lines each way
        assertEquals(4 * 81, Device.mostVerticesDrawn(editor));
        Device.click(editor, R.id.gridDisplay);
        assertEquals(R.drawable.gridbuttonoff, icon(editor, R.id.gridDisplay));
        // Turning the grid off leaves fewer vertices than the grid alone needs.
        assertTrue(Device.mostVerticesDrawn(editor) < 4 * 81);
        Device.click(editor, R.id.boxDisplay);
        assertEquals(R.drawable.boxbuttonoff, icon(editor, R.id.boxDisplay));
        // With the box off, the box width label is hidden.
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.moving_tvDistanceRight).getVisibility());

        drag(editor, R.id.moving_tvdistancevalue, 160, 300);
        drag(editor, R.id.movment, 100, 150);
        assertNotEquals(shown, texts(editor));
        // Undo returns the marker and the box to where the photo opened, which restores all three
        // texts.
        Device.click(editor, R.id.undoButton);
        assertEquals(shown, texts(editor));
    }

    @Test
    public void saveUpdatesRowAndPngShareSendsItDoneCloses() {
        DynamicPhotoEditing editor = edit();
        File png = new File(AlbumTest.dir(), name);
        // The box width stored for this photo before the edit.
        float width = sqWidth();
        drag(editor, R.id.movment, 100, 150);
        // The file time is set to 0, so a later nonzero time shows that the save rewrote the PNG.
        png.setLastModified(0);
        Device.click(editor, R.id.dynamicSaveButton);
        AlbumTest.await(() -> "Saved successfully".equals(ShadowToast.getTextOfLatestToast()));
        // The save writes the new box width into the photo's row.
        assertNotEquals(width, sqWidth(), 0.01F);
        assertNotEquals(0, png.lastModified());
        assertNotNull(BitmapFactory.decodeFile(png.getPath()));

        Device.click(editor, R.id.shareButton);
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        // The chooser carries the real ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // the receiving app is granted reading the saved PNG
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The stream is the content URI that FileProvider gives for the saved PNG under the app's
        // provider authority.
        assertEquals(FileProvider.getUriForFile(editor, "com.renravel.easymeasure.fileProvider", png),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        // without external storage the PNG goes to internal storage, and a dialog says so
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Cleared so the wait below sees this save's toast, not the earlier one.
        ShadowToast.reset();
        Device.click(editor, R.id.dynamicSaveButton);
        AlbumTest.await(() -> "Saved successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(BitmapFactory.decodeFile(new File(editor.getFilesDir(), "EasyMeasure/" + name).getPath()));
        assertEquals("No SD card found to save image.\nPlease insert image card",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        Device.click(editor, R.id.dynamicDoneButton);
        // The editor may finish only after its pending work runs, so finishing is awaited rather
        // than checked once.
        AlbumTest.await(editor::isFinishing);
    }

    private float sqWidth() {
        // Opens the app's PointsDB directly, and try-with-resources closes the cursor and the
        // database after the read.
        try (SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("PointsDB", 0, null);
             Cursor row = db.rawQuery("select sqwidth from pointTB where imageName=?", new String[]{name})) {
            // Expects the photo to have a row. Column 0 is sqwidth, the only column selected.
            row.moveToFirst();
            return row.getFloat(0);
        }
    }
}
