package com.easy.measure.views;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.renravel.easymeasure.EasyMeasure;

import java.io.IOException;

import app.log.ErrorLog;

/**
 * Shows the back camera's preview and hands every preview frame to the EasyMeasure activity that
 * created it. The camera is static so the activity and Settings can stop or release it.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    public static Camera camera;
    private boolean flashOn;

    public CameraPreview(Context context, boolean flashOn) {
        super(context);
        this.flashOn = flashOn;
        getHolder().addCallback(this);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (camera == null) {
                camera = Camera.open();
            }
            // EasyMeasure maps the screen onto the frame as if the frame's long side ran down the
            // portrait screen, so the preview takes the size nearest the screen, turned upright.
            Point screen = ((EasyMeasure) getContext()).getScreenSize();
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size nearest = null;
            for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                if (nearest == null || gap(size, screen) < gap(nearest, screen)) {
                    nearest = size;
                }
            }
            parameters.setPreviewSize(nearest.width, nearest.height);
            camera.setParameters(parameters);
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera frameCamera) {
                    ((EasyMeasure) getContext()).processPreviewFrame(data, frameCamera);
                }
            });
            if (flashOn) {
                setFlash(true);
            }
            camera.startPreview();
        } catch (IOException e) {
            ErrorLog.logException(e);
        } catch (RuntimeException e) {
            // Camera.open throws when the camera is in use or missing.
            ErrorLog.logException(e);
        }
    }

    private static int gap(Camera.Size size, Point screen) {
        return Math.abs(Math.max(size.width, size.height) - screen.y)
                + Math.abs(Math.min(size.width, size.height) - screen.x);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    /**
     * Turns the torch on or off. Without an open camera only the state is kept, and it is applied
     * when the surface is created.
     */
    public void setFlash(boolean on) {
        flashOn = on;
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH
                    : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            // setParameters throws when the camera rejects the flash mode.
            ErrorLog.logException(e);
        }
    }
}
