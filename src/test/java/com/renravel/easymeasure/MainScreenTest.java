/*
 * Checks the main screen, EasyMeasure: the start state and intro panel, the intro video with
 * captions that follow playback, the ground distance and accuracy texts, the lens-height slider,
 * unit cycling, the grid toggle and dragging the marker. setUp boots the simulated device and sets
 * metric. measuring() commits a lens height and a unit before launch and then tilts the phone so
 * that the marker's ray is 60 degrees from vertical. With 150 cm that gives 150 × tan 60 ≈ 259.8
 * cm, shown as "2.60 m". assertTextsBesideMarker checks where the distance and accuracy texts sit
 * relative to the marker. Touches go straight to the view under test.
 */
package com.renravel.easymeasure;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import app.overlay.DistanceOverlay;

import com.easy.measure.views.VerticalSeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen (EasyMeasure): start, intro video, measuring, lens height, units, marker drag. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /** Camera tilt below the horizon that puts the ray through the marker row 60 degrees from vertical. */
    private static final double TILT_60 = 30.0D - Math.toDegrees(Math.atan(Math.tan(Math.PI / 6.0D) / 3.0D));
    /**
     * The eight toolbar controls. They are disabled while the intro panel shows and enabled once
     * measuring starts.
     */
    private static final int[] TOOLS = {R.id.zoomButton, R.id.gridDisplay, R.id.boxDisplay, R.id.flashlightswitch,
            R.id.captureButton, R.id.pauseButton, R.id.unitChange, R.id.settingsButton};

    /**
     * The same preference file the activity reads at launch.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Device.boot();
        // A static flag, set before each test so every run starts in metric.
        Settings.useMetric = true;
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("easymeasure", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        // Clears the static preview each started activity sets, so that the next test's identity
        // check sees its own.
        EasyMeasure.cameraView = null;
    }

    /** Starts measuring with the lens 150 cm high, the given unit, and the ray at 60 degrees. */
    private EasyMeasure measuring(int unit) {
        // commit() writes synchronously, so the activity's launch reads these values.
        prefs.edit().putFloat("kLensHeightInCM", 150.0F).putInt("unitHeight", unit).commit();
        EasyMeasure activity = Device.startMain(true).get();
        // TILT_60 = 30 − atan(tan 30 / 3) ≈ 30 − 10.89 ≈ 19.11 degrees.
        Device.tilt(TILT_60);
        return activity;
    }

    private static String text(EasyMeasure activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The distance text beside the marker's row, right of it or at the screen's edge, and the
     * accuracy text just under it; both whole on the screen and below the top bar.
     */
    private static void assertTextsBesideMarker(EasyMeasure activity) {
        View marker = activity.findViewById(R.id.moving_tvdistance);
        View footer = activity.findViewById(R.id.moving_tvdistancevalue);
        View hint = activity.findViewById(R.id.accuracyView);
        int width = activity.getScreenSize().x;
        // The footer starts at the marker's right edge, but is pulled left so that its right edge
        // stops at the screen width.
        assertEquals(Math.min(marker.getX() + marker.getWidth(), width - footer.getWidth()), footer.getX(), 0.5F);
        // The footer's vertical centre matches the marker's.
        assertEquals(marker.getY() + marker.getHeight() / 2.0F, footer.getY() + footer.getHeight() / 2.0F, 0.5F);
        // The accuracy text starts where the footer ends.
        assertEquals(footer.getY() + footer.getHeight(), hint.getY(), 0.5F);
        // The accuracy text begins no further left than the marker's middle and ends within the
        // screen.
        assertTrue(hint.getX() >= marker.getX() + marker.getWidth() / 2.0F && hint.getX() + hint.getWidth() <= width);
        assertTrue(hint.getY() >= activity.findViewById(R.id.topbartools).getBottom());
    }

    private static void touch(View view, int action, float x, float y) {
        // No offset is applied, so the given x and y reach the view as given.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        Device.idle();
    }

    private static void awaitText(TextView view, String expected) throws InterruptedException {
        // Captions change with playback, so this polls for up to 1000 × 20 ms. Idling between
        // sleeps runs whatever was posted to the main thread.
        for (int i = 0; i < 1000 && !expected.equals(view.getText().toString()); i++) {
            Thread.sleep(20);
            Device.idle();
        }
        assertEquals(expected, view.getText().toString());
    }

    @Test
    public void startShowsPreviewOverlayAndIntroPanelUntilSkipped() {
        // Started with false, so the intro panel is not skipped.
        EasyMeasure first = Device.startMain(false).get();
        // the preview needs the camera, which is asked for at start
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(first).getLastRequestedPermission().requestedPermissions);
        // no title bar: the screen the activity measures with is all its own
        assertEquals(first.getScreenSize().y, first.findViewById(android.R.id.content).getHeight());
        // The camera preview is the frame layout's first child, and the GL overlay is the grid
        // layout's first child.
        ViewGroup camera = first.findViewById(R.id.frameLayoutCalLayout);
        assertSame(EasyMeasure.cameraView, camera.getChildAt(0));
        assertTrue(((ViewGroup) first.findViewById(R.id.gridLayout)).getChildAt(0) instanceof DistanceOverlay);
        assertEquals(View.VISIBLE, first.findViewById(R.id.video_relativelayout).getVisibility());
        for (int id : TOOLS) {
            assertFalse(first.findViewById(id).isEnabled());
        }
        // The checkbox stores show_first_screen_video as true, and the next launch reads it and
        // skips the panel.
        Device.click(first, R.id.donotshow_checkbox);
        assertTrue(prefs.getBoolean("show_first_screen_video", false));
        Device.click(first, R.id.startmeasure_button);
        assertEquals(View.GONE, first.findViewById(R.id.video_relativelayout).getVisibility());
        assertTrue(first.findViewById(R.id.gridDisplay).isEnabled());

        EasyMeasure next = Device.startMain(false).get();
        assertEquals(View.GONE, next.findViewById(R.id.video_relativelayout).getVisibility());
        for (int id : TOOLS) {
            assertTrue(next.findViewById(id).isEnabled());
        }
        // The panel's id, Dismiss, and its button's id, dismiss, differ only in case.
        assertEquals(View.VISIBLE, next.findViewById(R.id.Dismiss).getVisibility());
        Device.click(next, R.id.dismiss);
        assertEquals(View.GONE, next.findViewById(R.id.Dismiss).getVisibility());
    }

    @Test
    public void introVideoPlaysRawClipWithCaptionsFollowingPlayback() throws Exception {
        EasyMeasure activity = Device.startMain(false).get();
        Uri clip = Uri.parse("android.resource://com.renravel.easymeasure/2131558400");
        // Checks that the numeric id used in the URI opens as a raw resource.
        assertNotNull(activity.getResources().openRawResourceFd(2131558400));
        Device.click(activity, R.id.imageView1);
        VideoView video = activity.findViewById(R.id.videoView1);
        // Tapping the thumbnail image sets that URI on the video view.
        assertEquals(clip.toString(), shadowOf(video).getVideoURIString());

        // A 60-second clip is registered so that the shadow player can prepare it. The prepared
        // player is then handed to the view's listener.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, clip), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(activity, clip);
        player.prepare();
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        // the VideoView starts the player it was prepared with
        player.start();
        View thumb = activity.findViewById(R.id.startVideoThumb);
        // The thumbnail hides once the player has been handed over.
        assertEquals(View.GONE, thumb.getVisibility());
        TextView captions = activity.findViewById(R.id.txtView2);
        // The clock advances 1 s, then 19 s more, then 41 s, which puts playback past the
        // 60-second clip.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        awaitText(captions, "Brilliant minds are powered by curiosity,\nas understanding little things about...");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        awaitText(captions, "How far? How tall? And how wide?");
        // at the end the task stops polling and the thumbnail returns
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
        // A real sleep gives the background task time to see the end and post its update, which
        // idling then runs.
        Thread.sleep(300);
        Device.idle();
        assertEquals(View.VISIBLE, thumb.getVisibility());
    }

    @Test
    @Config(fontScale = 1.5F)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void measuresGroundDistanceWithAccuracyAndOutOfRange() {
        // Unit code 2 shows metres. At 150 cm and 60 degrees the distance is 259.8 cm, shown as
        // "2.60 m".
        EasyMeasure activity = measuring(2);
        assertEquals("2.60 m", text(activity, R.id.moving_tvdistancevalue));
        assertEquals("Accuracy  5 cm", text(activity, R.id.accuracyView));
        assertTextsBesideMarker(activity);
        // The marker's ray lies about 10.89 degrees below the camera axis. At −20 it is about 9.1
        // degrees above the horizon, so it never meets the ground.
        Device.tilt(-20.0D);
        assertEquals("Out of range", text(activity, R.id.moving_tvdistancevalue));
        // large text: "Out of range" ends at the screen's edge
        View footer = activity.findViewById(R.id.moving_tvdistancevalue);
        // At font scale 1.5 the text is wide enough for the clamp in assertTextsBesideMarker to
        // apply.
        assertEquals(activity.getScreenSize().x, footer.getX() + footer.getWidth(), 0.5F);
        assertTextsBesideMarker(activity);
    }

    @Test
    public void sliderDragSetsLensHeightAboveMinimum() {
        EasyMeasure activity = measuring(2);
        VerticalSeekBar slider = activity.findViewById(R.id.seekBar1);
        int h = slider.getHeight();
        // The slider must be laid out before touches mean anything.
        assertTrue(h > 0);
        touch(slider, MotionEvent.ACTION_DOWN, 5, h);
        touch(slider, MotionEvent.ACTION_MOVE, 5, h / 2.0F);
        touch(slider, MotionEvent.ACTION_UP, 5, h / 2.0F);
        // Dragging from the bottom to the middle gives 1.00 m, which is stored as 100 cm.
        assertEquals("1.00 m", text(activity, R.id.txt_hieght));
        assertEquals(100.0F, prefs.getFloat("kLensHeightInCM", 0), 0.0F);
        // A fresh tilt makes the distance recompute with the new height: 100 × tan 60 = 173.2,
        // shown as "1.73 m".
        Device.tilt(TILT_60);
        assertEquals("1.73 m", text(activity, R.id.moving_tvdistancevalue));

        touch(slider, MotionEvent.ACTION_DOWN, 5, h);
        // Releasing below the bar's bottom gives the minimum, 10 cm.
        touch(slider, MotionEvent.ACTION_UP, 5, h + 50);
        assertEquals("0.10 m", text(activity, R.id.txt_hieght));
        assertEquals(10.0F, prefs.getFloat("kLensHeightInCM", 0), 0.0F);
    }

    @Test
    public void unitButtonCyclesUnitsAndPersists() {
        EasyMeasure activity = measuring(0);
        // Worked: 150 cm = 59.06 in, which is 4' 11''. 259.8 cm = 102.28 in, which is 8' 6'' or
        // 102 in. 259.8 / 91.44 = 2.84 yd.
        String[][] shown = {{"150 cm", "260 cm"}, {"1.50 m", "2.60 m"}, {"4' 11''", "8' 6''"},
                {"4' 11''", "102 in"}, {"4' 11''", "2.84 yd"}, {"150 cm", "260 cm"}};
        // The stored code after each click. The cycle runs 0, 2, 1, 3, 4 and back to 0. Codes 1, 3
        // and 4 all show the height in feet and inches.
        int[] codes = {0, 2, 1, 3, 4, 0};
        for (int i = 0; i < codes.length; i++) {
            if (i > 0) {
                Device.click(activity, R.id.unitChange);
            }
            assertEquals(shown[i][0], text(activity, R.id.txt_hieght));
            assertEquals(shown[i][1], text(activity, R.id.moving_tvdistancevalue));
            assertEquals(codes[i], prefs.getInt("unitHeight", -1));
        }
    }

    @Test
    public void gridButtonTogglesGridAndIcon() {
        EasyMeasure activity = Device.startMain(true).get();
        ImageView grid = activity.findViewById(R.id.gridDisplay);
        // The grid starts switched on.
        assertEquals(R.drawable.gridbuttonon, shadowOf(grid.getDrawable()).getCreatedFromResId());
        // 81 lines each way
        assertEquals(4 * 81, Device.mostVerticesDrawn(activity));
        Device.click(activity, R.id.gridDisplay);
        assertEquals(R.drawable.gridbuttonoff, shadowOf(grid.getDrawable()).getCreatedFromResId());
        // With the grid off, other drawing remains, but no single call takes the grid's 324
        // vertices.
        assertTrue(Device.mostVerticesDrawn(activity) < 4 * 81);
        Device.click(activity, R.id.gridDisplay);
        assertEquals(R.drawable.gridbuttonon, shadowOf(grid.getDrawable()).getCreatedFromResId());
        assertEquals(4 * 81, Device.mostVerticesDrawn(activity));
    }

    /** On a 1080x1920 phone, whose ydpi lets the activity measure rows down to 560 px below the centre. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void markerDragMovesRowAndMeasuresThereOnNextSample() {
        EasyMeasure activity = measuring(2);
        assertTextsBesideMarker(activity);
        View marker = activity.findViewById(R.id.moving_tvdistance);
        TextView footer = activity.findViewById(R.id.moving_tvdistancevalue);
        // The marker's starting row, used to check how far it moves.
        float markerY = marker.getY();
        int screenHeight = activity.getScreenSize().y;
        // The footer's parent position on screen, added to every touch below.
        int[] origin = new int[2];
        ((View) footer.getParent()).getLocationOnScreen(origin);
        // from height/6 below the centre to height/6 above it
        touch(footer, MotionEvent.ACTION_DOWN, origin[0] + 100, origin[1] + screenHeight * 2 / 3.0F);
        touch(footer, MotionEvent.ACTION_MOVE, origin[0] + 100, origin[1] + screenHeight / 3.0F);
        touch(footer, MotionEvent.ACTION_UP, origin[0] + 100, origin[1] + screenHeight / 3.0F);
        // The marker moves up by exactly the drag distance, a third of the screen height.
        assertEquals(markerY - screenHeight / 3.0F, marker.getY(), 0.5F);
        // The text does not change until the next sensor sample arrives.
        assertEquals("2.60 m", footer.getText().toString());
        // A single sample equal to the settled one lets the distance recompute without changing
        // the orientation.
        Device.send(Sensor.TYPE_ACCELEROMETER, 1, 0.0F, (float) (Device.G * Math.cos(Math.toRadians(TILT_60))),
                (float) (Device.G * Math.sin(Math.toRadians(TILT_60))));
        // the ray is now 60 + 2 * 10.89 degrees from vertical
        String moved = String.format("%3.2f m", 1.5D * Math.tan(Math.toRadians(120.0D - 2.0D * TILT_60)));
        assertEquals(moved, footer.getText().toString());

        // past the rows the activity measures, the marker and its distance stay together
        touch(footer, MotionEvent.ACTION_DOWN, origin[0] + 100, origin[1] + screenHeight / 3.0F);
        // 0.97 of 1920 is about 902 px below the centre, past the 560 px the activity measures.
        touch(footer, MotionEvent.ACTION_MOVE, origin[0] + 100, origin[1] + screenHeight * 0.97F);
        touch(footer, MotionEvent.ACTION_UP, origin[0] + 100, origin[1] + screenHeight * 0.97F);
        // The marker has not moved from where the first drag left it.
        assertEquals(markerY - screenHeight / 3.0F, marker.getY(), 0.5F);
        Device.tilt(TILT_60);
        // A settled fresh tilt still gives the earlier distance, so the row really was kept.
        assertEquals(moved, footer.getText().toString());
        assertTextsBesideMarker(activity);
    }
}
