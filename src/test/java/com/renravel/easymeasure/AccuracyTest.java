/*
 * Checks the accuracy readout on the main screen and two of EasyMeasure's static helpers: the
 * sensor remap for each display rotation and the adaptive low-pass filter. The first test tilts
 * the simulated phone through Device and reads the accuracy text at each tilt, first in
 * centimetres and then in imperial units picked with the unit button. tearDown clears the static
 * cameraView that each started activity sets.
 */
package com.renravel.easymeasure;

import android.content.Context;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class AccuracyTest {
    private EasyMeasure main;

    @After
    public void tearDown() {
        EasyMeasure.cameraView = null;
    }

    /**
     * Device.tilt sends 300 identical samples, so the filter has settled before the text is read.
     */
    private String accuracyAt(double tilt) {
        Device.tilt(tilt);
        return ((TextView) main.findViewById(R.id.accuracyView)).getText().toString();
    }

    @Test
    public void spreadOfTheMarkerRayRoundsUpTheLadder() {
        Device.boot();
        // Committed before the activity starts so that it launches with unit code 0, which shows
        // centimetres.
        RuntimeEnvironment.getApplication().getSharedPreferences("easymeasure", Context.MODE_PRIVATE)
                .edit().putInt("unitHeight", 0).commit();
        main = Device.startMain(true).get();
        // Lens height 180 cm; the ray through the marker is about 11 degrees above the camera axis.
        assertEquals("Accuracy  5 cm", accuracyAt(30));
        assertEquals("Accuracy 10 cm", accuracyAt(5));
        assertEquals("Accuracy 50 cm", accuracyAt(0));
        assertEquals("Accuracy  1 m", accuracyAt(-5));

        // Two clicks move the unit code from 0 to 2 and then to 1, the order
        // unitButtonCyclesUnitsAndPersists checks, which gives inches and feet.
        Device.click(main, R.id.unitChange);
        Device.click(main, R.id.unitChange);
        assertEquals("Accuracy  1 in", accuracyAt(30));
        assertEquals("Accuracy  6 in", accuracyAt(15));
        assertEquals("Accuracy  1 ft", accuracyAt(0));
    }

    @Test
    public void sensorValuesFollowTheDisplayAndFilterAdapts() {
        float[] dev = {1, 2, 3};
        float[] out = new float[3];
        float[][] expected = {{1, -2, 3}, {-2, -1, 3}, {-1, 2, 3}, {2, 1, 3}};
        // The z value passes through unchanged at every rotation. Each quarter turn rotates the
        // x,y pair, so (1, 2) becomes (1, -2), (-2, -1), (-1, 2) and then (2, 1).
        for (int rotation = 0; rotation < 4; rotation++) {
            EasyMeasure.remapSensorValues(rotation, dev, out);
            assertArrayEquals(expected[rotation], out, 0.0F);
        }

        EasyMeasure main = new EasyMeasure();
        // With no previous state, the sample array itself is returned.
        assertSame(dev, main.lowPassFilter(dev, null));
        // A change in length of 0.1 moves the state by 0.1 of it, 0.3 by 0.2 and 1 by 0.3.
        assertEquals(1.01F, main.lowPassFilter(new float[]{1.1F, 0, 0}, new float[]{1, 0, 0})[0], 1e-4F);
        assertEquals(1.06F, main.lowPassFilter(new float[]{1.3F, 0, 0}, new float[]{1, 0, 0})[0], 1e-4F);
        assertEquals(1.3F, main.lowPassFilter(new float[]{2, 0, 0}, new float[]{1, 0, 0})[0], 1e-4F);
    }
}
