package com.renravel.easymeasure;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;

import com.android.billingclient.api.BillingClient;
import com.easy.measure.views.CameraPreview;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import app.overlay.DistanceOverlay;
import app.overlay.GlWrapper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone as the tests drive it: sensors, camera and store are fed the way a device and a user
 * would feed them.
 */
public final class Device {
    public static final float G = 9.80665F;

    private Device() {
    }

    public static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Gives the phone mounted external storage, an accelerometer and a magnetometer; call before
     * the activity starts.
     */
    public static void boot() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // each test has its own storage folders, which the FileProvider would keep from the last
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    }

    /** Sends the same sample of a sensor `times` times, as a phone held still reports it. */
    public static void send(int type, int times, float... values) {
        Sensor sensor = sensors().getDefaultSensor(type);
        for (int i = 0; i < times; i++) {
            shadowOf(sensors()).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values.clone()).build());
        }
        idle();
    }

    /**
     * Holds the phone upright in portrait with its camera axis `degrees` below the horizon, long
     * enough for the app's low-pass filter to settle.
     */
    public static void tilt(double degrees) {
        double r = Math.toRadians(degrees);
        send(Sensor.TYPE_ACCELEROMETER, 300, 0.0F, (float) (G * Math.cos(r)), (float) (G * Math.sin(r)));
    }

    /** Starts the main screen, past the intro panel when `startMeasuring`. */
    public static ActivityController<EasyMeasure> startMain(boolean startMeasuring) {
        ActivityController<EasyMeasure> controller = Robolectric.buildActivity(EasyMeasure.class).setup();
        idle();
        if (startMeasuring) {
            click(controller.get(), R.id.startmeasure_button);
        }
        return controller;
    }

    /**
     * Opens the back camera, which offers a preview size as large as the screen besides the
     * shadow's own, and creates the preview's surface as the display would, so it previews.
     */
    public static Camera openCamera() {
        CameraPreview preview = EasyMeasure.cameraView;
        Point screen = ((EasyMeasure) preview.getContext()).getScreenSize();
        CameraPreview.camera = Camera.open();
        Camera.Parameters parameters = CameraPreview.camera.getParameters();
        parameters.set("vertical-view-angle", "45.0");
        parameters.set("horizontal-view-angle", "60.0");
        shadowOf(parameters).addSupportedPreviewSize(screen.y, screen.x);
        CameraPreview.camera.setParameters(parameters);
        preview.surfaceCreated(preview.getHolder());
        return CameraPreview.camera;
    }

    /** Delivers one NV21 preview frame of the camera's preview size. */
    public static void frame() {
        Camera.Size size = CameraPreview.camera.getParameters().getPreviewSize();
        shadowOf(CameraPreview.camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        idle();
    }

    /**
     * Draws one frame of the screen's overlay with a GL that only counts; returns the most vertices
     * that one draw call took, which is the grid's 4 per line when it is drawn.
     */
    public static int mostVerticesDrawn(android.app.Activity screen) {
        DistanceOverlay overlay = (DistanceOverlay) ((ViewGroup) screen.findViewById(R.id.gridLayout)).getChildAt(0);
        int[] most = {0};
        GL10 counter = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("glDrawArrays")) {
                        most[0] = Math.max(most[0], (int) args[2]);
                    }
                    return null;
                });
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(overlay, "mRenderer");
        renderer.onDrawFrame(new GlWrapper(counter));
        return most[0];
    }

    /** Buys the upgrade through the billing stand-in, with the test's own store answers. */
    public static void buy() {
        BillingClient.setTestProduct("com.renravel.easymeasure.upgrade", "$2.99");
        BillingClient.setTestPurchaseResponse(0);
        Upgrade_Box_Screen screen = Robolectric.buildActivity(Upgrade_Box_Screen.class).setup().get();
        click(screen, R.id.upgradeButtonBox);
        BillingClient.resetTestStore();
    }

    public static void click(android.app.Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The camera as a phone has it: a picture hands the JPEG callback a real 640x480 JPEG (the
     * plain shadow hands an empty one). Use with @Config(shadows = Device.JpegCamera.class).
     */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        @RealObject
        private Camera real;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback jpeg) {
            super.takePicture(shutter, raw, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), real);
        }
    }
}
