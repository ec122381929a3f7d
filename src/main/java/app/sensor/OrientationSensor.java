package app.sensor;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.log.ErrorLog;

import java.util.ArrayList;
import java.util.List;

/**
 * This class implements the functionality for smoothing noisy compass data.
 */

public class OrientationSensor implements SensorEventListener {

    private SensorManager sensorManager;
    private OrientationListener listener;
    private Configuration configuration;
    /**
     * Assigned only in smoothAngles, so it stays null while windowSize is 0.
     */
    public float[] orientation; // smoothed angles of the last update

    /** Variables to support the sensors */
    private float[] angles       = new float[3];
    private float[] magnetometer = new float[3];
    private float[] accelerometer = new float[3];

    /** Variables to support smoothing*/
    private int windowSize = 0; // set a little above 0 if you want to enable smoothing
    /**
     * Sines and cosines are averaged instead of raw angles so the mean survives the wrap at ±π.
     * Averaged directly, 179° and -179° give 0°; averaged this way they give 180°.
     */
    private ArrayList<Double> sinAzimuth = new ArrayList<Double>(0);
    private ArrayList<Double> sinPitch = new ArrayList<Double>(0);
    private ArrayList<Double> sinRoll = new ArrayList<Double>(0);
    private ArrayList<Double> cosAzimuth = new ArrayList<Double>(0);
    private ArrayList<Double> cosPitch = new ArrayList<Double>(0);
    private ArrayList<Double> cosRoll = new ArrayList<Double>(0);

    /**
     * Gets the sensor manager and the current configuration.
     * @param context context providing the sensor service
     * @param windowSize number of samples to average, 0 disables smoothing
     */
    public OrientationSensor(Context context, int windowSize) {
        sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        configuration = context.getResources().getConfiguration();
        this.windowSize = windowSize;
    }

    /**
     * Averages the angles over the last windowSize samples.
     * The larger the window is the less the output will be "jumpy".
     * @param newAngles azimuth, pitch and roll of the current sample
     * @return the smoothed angles
     */
    private float[] smoothAngles(float[] newAngles) {
        orientation = new float[3]; // will be the smoothed angles

        sinAzimuth.add(Math.sin(newAngles[0]));
        cosAzimuth.add(Math.cos(newAngles[0]));
        sinPitch.add(Math.sin(newAngles[1]));
        cosPitch.add(Math.cos(newAngles[1]));
        sinRoll.add(Math.sin(newAngles[2]));
        cosRoll.add(Math.cos(newAngles[2]));

        // All six lists grow together, so one size check trims them all. After it, they hold at
        // most windowSize samples.
        if (sinAzimuth.size() > windowSize) {
            sinAzimuth.remove(0);
            cosAzimuth.remove(0);
            sinPitch.remove(0);
            cosPitch.remove(0);
            sinRoll.remove(0);
            cosRoll.remove(0);
        }

        double sumSinAzimuth = 0;
        double sumCosAzimuth = 0;
        double sumSinPitch = 0;
        double sumCosPitch = 0;
        double sumSinRoll = 0;
        double sumCosRoll = 0;

        for (int i = 0; i < sinAzimuth.size(); i++) {
            sumSinAzimuth += sinAzimuth.get(i);
            sumCosAzimuth += cosAzimuth.get(i);
            sumSinPitch += sinPitch.get(i);
            sumCosPitch += cosPitch.get(i);
            sumSinRoll += sinRoll.get(i);
            sumCosRoll += cosRoll.get(i);
        }


        // Dividing by windowSize instead of the list size does no harm. atan2 ignores a common
        // positive scale, so a partly filled window gives the same angle.
        orientation[0] = (float)Math.atan2(sumSinAzimuth / windowSize, sumCosAzimuth / windowSize);
        orientation[1] = (float)Math.atan2(sumSinPitch / windowSize, sumCosPitch / windowSize);
        orientation[2] = (float)Math.atan2(sumSinRoll / windowSize, sumCosRoll / windowSize);

        return orientation;
    }


    public void stop() {
        sensorManager.unregisterListener(this);
    }

    /**
     * Registers every magnetometer and accelerometer found, at UI rate. If either is missing,
     * nothing reports an error.
     */
    public void start() {
        // only works if both an accelerometer and magnetometer are present
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
        for (Sensor s:sensors) {
            ErrorLog.logMessage("  >>> sensor.getType() " + s.getType());
            if (s.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                sensorManager.registerListener(this, s, SensorManager.SENSOR_DELAY_UI);
            }
            if (s.getType() == Sensor.TYPE_ACCELEROMETER) {
                sensorManager.registerListener(this, s, SensorManager.SENSOR_DELAY_UI);
            }
        }
    }

    public void setListener(OrientationListener listener) {
        this.listener = listener;
    }


    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Stores the new sensor values and reports the resulting orientation angles.
     * @param event the accelerometer or magnetometer event
     */
    public void onSensorChanged(SensorEvent event) {
        // we need both sensor values to get orientation
        float[] R = new float[16];
        float[] remappedR = new float[16];
        float[] I = new float[16];
        int sensorType = event.sensor.getType();
        switch (sensorType) {
            case Sensor.TYPE_ACCELEROMETER:
                accelerometer = event.values.clone();
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                magnetometer = event.values.clone();
                break;
        }
        // Both arrays start as zeros and are never null; until both sensors have reported, the
        // rotation matrix fails and no angles are sent.
        if ( ((magnetometer != null) || (accelerometer != null))
                && SensorManager.getRotationMatrix(R, I, accelerometer, magnetometer) ) {



            // take phone orientation into account
            if (configuration.orientation== Configuration.ORIENTATION_LANDSCAPE) {
                SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_Z,
                        SensorManager.AXIS_MINUS_X, remappedR);
            } else {
                    SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X,
                            SensorManager.AXIS_Z, remappedR);
                }

            // get azimuth, pitch and roll
            SensorManager.getOrientation(remappedR, angles);
            // Without a listener, no sample enters the smoothing window.
            if (listener!=null) {
                //Fine tuning of smoothing
                if (windowSize > 0) {
                    // The returned array becomes angles, so the next getOrientation call writes
                    // into the array last handed to the listener.
                    angles = smoothAngles(angles);
                }
                listener.onOrientation(angles);
            }
        }
    }

    /**
     * Receives the orientation angle updates.
     */
    public interface OrientationListener {
        public void onOrientation(float[] angle);
    }
}
