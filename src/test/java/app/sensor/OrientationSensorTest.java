package app.sensor;

import android.hardware.Sensor;

import com.renravel.easymeasure.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrientationSensorTest {
    private final float[][] last = new float[1][];

    /** A field 20 uT north and 40 uT down, as an upright phone whose camera faces `heading` reads it. */
    private double face(double heading) {
        double h = Math.toRadians(heading);
        Device.send(Sensor.TYPE_MAGNETIC_FIELD, 1, (float) (-20 * Math.sin(h)), -40.0F, (float) (-20 * Math.cos(h)));
        return Math.toDegrees(last[0][0]);
    }

    @Test
    public void smoothsHeadingAcrossTheWrap() {
        Device.boot();
        OrientationSensor sensor = new OrientationSensor(RuntimeEnvironment.getApplication(), 2);
        sensor.setListener(angles -> last[0] = angles.clone());
        sensor.start();
        Device.send(Sensor.TYPE_ACCELEROMETER, 1, 0.0F, Device.G, 0.0F);
        face(179);
        // 179 and -179 average to 180, not 0.
        assertEquals(180.0, Math.abs(face(-179)), 0.01);
        // The window holds two samples, so the 179 has dropped out.
        assertEquals(-179.0, face(-179), 0.01);
        assertEquals(0.0, last[0][1], 0.01);

        sensor.stop();
        assertFalse(shadowOf(Device.sensors()).hasListener(sensor));
    }
}
