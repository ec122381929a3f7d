/*
 * Checks the AdvancedSettings screen, which edits the camera's field-of-view angle and the maximal
 * lens height. open() builds the screen and finds both fields. A test then types values and
 * triggers the check, either by tapping Done through done() or by moving focus. dialog() reads the
 * latest alert's message and returns null when no alert has been shown since the last reset. Done
 * replaces an out-of-range value with the nearer bound, writes the angle with three decimals and
 * the height with two, and keeps the screen open. A valid Done stores both values in the
 * "easymeasure" preferences and moves on to Settings.
 */
package com.renravel.easymeasure;

import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdvancedSettingsTest {
    /**
     * The expected dialog messages, compared in full.
     */
    private static final String ANGLE = "set the field of view angle between 40 and 70 degrees.";
    private static final String HEIGHT = "set the maximal lens height to a value between 1 and 20 meters.";

    private AdvancedSettings screen;
    private EditText angle;
    private EditText height;

    private void open() {
        screen = Robolectric.buildActivity(AdvancedSettings.class).setup().get();
        angle = screen.findViewById(R.id.camField);
        height = screen.findViewById(R.id.camHieght);
    }

    /** Types both fields, taps Done and returns the message of the dialog it showed, if any. */
    private String done(String angleText, String heightText) {
        // Cleared first so that an alert left from an earlier step is not read as this tap's
        // result.
        ShadowAlertDialog.reset();
        angle.setText(angleText);
        height.setText(heightText);
        Device.click(screen, R.id.doneButtonAdvanced);
        return dialog();
    }

    private static String dialog() {
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void doneOutOfRangeShowsDialogAndTakesNearerBound() {
        open();
        // Only the angle is out of range here, since 3 m is a valid height. The angle is rewritten
        // to the upper bound, 70.000.
        assertEquals(ANGLE, done("80", "3"));
        assertEquals("70.000", angle.getText().toString());
        assertEquals(ANGLE, done("30", "3"));
        assertEquals("40.000", angle.getText().toString());
        // An angle of 50 is valid, so only the height message appears and 25 becomes 20.00.
        assertEquals(HEIGHT, done("50", "25"));
        assertEquals("20.00", height.getText().toString());
        assertEquals(HEIGHT, done("50", "0.5"));
        assertEquals("1.00", height.getText().toString());
        // After four rejected taps on Done the screen is still open.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void focusChangeChecksBothFields() {
        open();
        ShadowAlertDialog.reset();
        angle.setText("30");
        // Moving focus off the angle field runs the check and shows the message, but the text
        // stays "30". Unlike Done, the focus change does not clamp the value.
        height.requestFocus();
        assertEquals(ANGLE, dialog());
        assertEquals("30", angle.getText().toString());
        angle.setText("55");
        height.setText("25");
        // When focus moves back to the angle, the height is clamped to 20.00 and the valid angle
        // is reformatted to 55.000.
        angle.requestFocus();
        assertEquals(HEIGHT, dialog());
        assertEquals("55.000 20.00", angle.getText() + " " + height.getText());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void resetThenDoneStoresAndOpensSettings() {
        // These preference keys are read when the screen opens. Under the German locale the fields
        // still show a dot as the decimal separator.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("easymeasure", 0);
        prefs.edit().putFloat("defaultdegree", 52F).putFloat("degree", 65F).putFloat("kLensHeightInMeter", 5F).commit();
        open();
        // Loaded values appear as stored. The height shows "5.0", not the two-decimal form that a
        // check writes.
        assertEquals("65.000 5.0", angle.getText() + " " + height.getText());
        Device.click(screen, R.id.resetButton);
        // Reset takes the angle from "defaultdegree" (52) and sets the height to 2.00, not to the
        // stored 5.
        assertEquals("52.000 2.00", angle.getText() + " " + height.getText());

        // A null return means Done showed no dialog. Done then saves both values, starts Settings
        // and finishes this screen.
        assertNull(done(angle.getText().toString(), height.getText().toString()));
        assertEquals(52F, prefs.getFloat("degree", 0), 0);
        assertEquals(2F, prefs.getFloat("kLensHeightInMeter", 0), 0);
        assertEquals(Settings.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
