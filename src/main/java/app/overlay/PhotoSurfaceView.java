/*
 * Shows one bitmap in a translucent surface view, scaled to cover the whole view and cropped to
 * its size when the surface is created. onDraw and drawPhoto both draw that prepared bitmap at the
 * top-left corner; onDraw ignores any exception from drawing, while drawPhoto lets it propagate.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.log.ErrorLog;

public class PhotoSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    public Bitmap scaledPhoto, photo;

    public PhotoSurfaceView(Context context, String s, Bitmap b) {
        super(context);
        photo = b;
        // SurfaceView skips onDraw by default; clearing this flag lets onDraw run.
        setWillNotDraw(false);
        getHolder().addCallback(this);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);

    }

    public void drawPhoto(Canvas c) {
        c.drawBitmap(scaledPhoto, 0, 0, null);

    }

    public void onDraw(Canvas c) {
        try {
            c.drawBitmap(scaledPhoto, 0, 0, null);
        } catch (Exception ex) {
        }

    }

    public void surfaceCreated(SurfaceHolder holder) {
        try {
            float imageWidth = getWidth();
            float imageHeight = getHeight();
            float bitmapWidth = photo.getWidth();
            float bitmapHeight = photo.getHeight();
            float widthScale = imageWidth / bitmapWidth;
            float heightScale = imageHeight / bitmapHeight;
            // For a 1080x1920 view and a 540x1280 photo, widthScale is 2.0 and heightScale 1.5;
            // the larger 2.0 is kept, giving a 1080x2560 bitmap that overfills the height.
            float scale = widthScale;
            Log.d("TAG", "HeightScreen:" + (getHeight()) + " and HeightPhoto" + photo.getHeight());
            Log.d("TAG", "WidthScreen:" + (getWidth()) + " and WidthPhoto" + photo.getWidth());
            // Scale so the photo covers the whole view, then crop the centre.
            if (heightScale > widthScale)
                scale = heightScale;
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            Log.d("TAG", "Scale width:" + (widthScale) + " and Height" + (heightScale) + "scaleMax" + (scale));

            Bitmap scaledBitmap =  Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
            // Each offset is half the overshoot on its axis: in the 1080x2560 example x is 0 and y
            // is 640 / 2 = 320, taking a 1080x1920 window from the centre.
            Bitmap croppedBitmap =  Bitmap.createBitmap(scaledBitmap, Math.abs((getWidth()-scaledBitmap.getWidth())/2),Math.abs(getHeight()-scaledBitmap.getHeight())/2,getWidth(),getHeight());
            scaledPhoto=croppedBitmap;
        } catch (OutOfMemoryError err) {
            // Only OutOfMemoryError is caught here, and it leaves scaledPhoto as it was.
            ErrorLog.logOutOfMemory(err);
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }

}
