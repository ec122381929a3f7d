/*
 * Robolectric tests for the Settings screen, driven through its views. Each test opens Settings
 * with open(), types into fields, clicks and then checks saved values, dialogs, started intents or
 * icons. Some tests also keep an EasyMeasure controller alive and pause it while Settings is in
 * front, then resume it to see how the main screen reflects the change. The static fields reset in
 * setUp carry over between tests, so each test starts from metric units and no camera view.
 */
package com.renravel.easymeasure;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Settings.useMetric and EasyMeasure.cameraView are static, so a unit switch or a leftover
     * camera view from an earlier test would otherwise leak into this one.
     */
    @Before
    public void setUp() {
        Settings.useMetric = true;
        EasyMeasure.cameraView = null;
        Device.boot();
    }

    /** Opens Settings and waits for its background thread to register the click listeners. */
    private static Settings open() throws InterruptedException {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        // The loop has no timeout: it polls every 10 ms until the upgrade button has a listener,
        // taken as the sign that the others are registered too.
        while (!settings.findViewById(R.id.upgradeButton).hasOnClickListeners()) {
            Thread.sleep(10);
        }
        return settings;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    /**
     * This throws a NullPointerException if no dialog has been shown yet, so call it only after an
     * action that opens one.
     */
    private static String dialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Clicks the view, answers its dialog with the given button (for example
     * AlertDialog.BUTTON_POSITIVE), runs the queued work, then returns the next activity Settings
     * started, or null if none.
     */
    private static Intent press(Activity activity, int id, int button) {
        Device.click(activity, id);
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Device.idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Returns the resource id the slider icon's drawable was built from, so the test can tell the
     * on and off images apart.
     */
    private static int icon(Activity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.moveonScreen)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void doneStoresLensHeightInCmOrFeetAndMainScreenShowsIt() throws Exception {
        Settings settings = open();
        type(settings, R.id.Lhieghtvalue, "175");
        Device.click(settings, R.id.doneButton);
        // A height of 175 passes both limits, so Done saves it and closes Settings.
        assertTrue(settings.isFinishing());
        ActivityController<EasyMeasure> main = Device.startMain(false);
        assertEquals("175 cm", text(main.get(), R.id.txt_hieght));

        // The main screen is paused while Settings is open, and the assertion after resume relies
        // on it showing the new height when it comes back.
        main.pause();
        settings = open();
        // UnitShuffle switches entry to the feet and inch fields, which the next two lines fill in
        // as 5 feet 6 inches.
        Device.click(settings, R.id.UnitShuffle);
        type(settings, R.id.edit_inch1, "5");
        type(settings, R.id.edit_inch2, "6");
        Device.click(settings, R.id.doneButton);
        main.resume();
        assertEquals("5' 6''", text(main.get(), R.id.txt_hieght));
    }

    @Test
    public void lensHeightLimitsShowTheirDialogs() throws Exception {
        Settings settings = open();
        type(settings, R.id.Lhieghtvalue, "5");
        Device.click(settings, R.id.doneButton);
        // A value of 5 is under the minimum, so a dialog explains the limit and the field is reset
        // to 10 rather than the screen closing.
        assertEquals("The Minimum lens height is 10cm", dialog());
        assertEquals("10", text(settings, R.id.Lhieghtvalue));

        // The maximum comes from this saved value in meters: 1.5 m gives 150.0 cm, and the float
        // formatting explains the ".0" in the message and the field.
        settings.getSharedPreferences("easymeasure", 0).edit().putFloat("kLensHeightInMeter", 1.5F).commit();
        type(settings, R.id.Lhieghtvalue, "160");
        Device.click(settings, R.id.doneButton);
        assertEquals("The Maximum lens height is 150.0cm", dialog());
        assertEquals("150.0", text(settings, R.id.Lhieghtvalue));

        Device.click(settings, R.id.UnitShuffle);
        type(settings, R.id.edit_inch1, "6");
        type(settings, R.id.edit_inch2, "9");
        // Moving focus is what triggers the imperial check here, with no Done click. 6' 9'' is 81
        // inches, over the 79-inch limit (6 × 12 + 7), so both fields are reset to 6 and 7.
        settings.findViewById(R.id.edit_inch2).requestFocus();
        assertEquals("The Maximum lens height is 6' 7''\n (79 inch)", dialog());
        assertEquals("6 7", text(settings, R.id.edit_inch1) + " " + text(settings, R.id.edit_inch2));
        // Each rejected entry keeps Settings open.
        assertFalse(settings.isFinishing());
    }

    @Test
    public void sliderSwitchHidesTheMainScreenSlider() throws Exception {
        // The main screen is started first so that pausing and resuming it shows whether it picks
        // up the slider setting.
        ActivityController<EasyMeasure> main = Device.startMain(false);
        main.pause();
        Settings settings = open();
        Device.click(settings, R.id.moveonScreen);
        // One click turns the slider off, and a second click turns it back on, with the icon and
        // the main screen's layout following each time.
        assertEquals(R.drawable.slider_off, icon(settings));
        main.resume();
        assertEquals(View.INVISIBLE, main.get().findViewById(R.id.linearLayout1).getVisibility());

        main.pause();
        Device.click(settings, R.id.moveonScreen);
        assertEquals(R.drawable.slider, icon(settings));
        main.resume();
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.linearLayout1).getVisibility());
    }

    @Test
    public void feedbackSendsMailOrOpensStore() throws Exception {
        Settings settings = open();
        // The positive button sends feedback by mail, with the app version in the body. The
        // negative button opens the store page for the package.
        Intent mail = press(settings, R.id.feedbackButton, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App Version:"));

        Intent rate = press(settings, R.id.feedbackButton, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("market://details?id=com.renravel.easymeasure", rate.getDataString());
    }

    @Test
    public void calibrateOpensDisplaySettings() throws Exception {
        Settings settings = open();
        Intent intent = press(settings, R.id.calibrateButton, AlertDialog.BUTTON_POSITIVE);
        assertEquals("android.settings.DISPLAY_SETTINGS", intent.getAction());
    }

    @Test
    public void buttonsOpenAdvancedSettingsAndUpgrade() throws Exception {
        Settings settings = open();
        Device.click(settings, R.id.advancedsettingsButton);
        assertEquals(AdvancedSettings.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // A fresh Settings is opened, since the click above has already started another activity
        // from the first one.
        settings = open();
        Device.click(settings, R.id.upgradeButton);
        assertEquals(Upgrade_Box_Screen.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // After Device.buy, a newly opened Settings no longer offers the upgrade.
        Device.buy();
        assertEquals(View.GONE, open().findViewById(R.id.upgradeButton).getVisibility());
    }

    @Test
    public void tutorialVideoPlaysTheClip() throws Exception {
        Settings settings = open();
        Device.click(settings, R.id.startVideoButton);
        VideoView video = settings.findViewById(R.id.videoView1);
        assertEquals("android.resource://com.renravel.easymeasure/2131558400", shadowOf(video).getVideoURIString());
        assertEquals(View.GONE, settings.findViewById(R.id.startVideoButton).getVisibility());

        // ShadowMediaPlayer needs media info registered for a data source before prepare()
        // succeeds. The prepared player is then passed to the view's listener by hand, which hides
        // the thumbnail.
        DataSource clip = DataSource.toDataSource("clip");
        ShadowMediaPlayer.addMediaInfo(clip, new ShadowMediaPlayer.MediaInfo(0, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource("clip");
        player.prepare();
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        assertEquals(View.GONE, settings.findViewById(R.id.startVideoThumb).getVisibility());
    }
}
