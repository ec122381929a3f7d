package app.overlay;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.config.SettingsLoader;
import app.geometry.Vector2;

import com.easy.measure.dynamicphoto.DynamicPhotoEditing;

/**
 * The measuring overlay over the camera preview or a stored photo. The renderer draws the ground
 * grid, the accuracy band at the marker and the box. The marker, the distance text and the box
 * texts are views of the host's layout; they are placed and filled here on the UI thread.
 */
public class DistanceOverlay extends GLSurfaceView {
    /**
     * The distance the callers pass when the ray does not meet the ground, in metres.
     */
    private static final float OUT_OF_RANGE = 1000.0F;
    /**
     * Text rotation per displayMode: 0 right edge down, 1 left edge down, 2 upright, 3 upside down.
     */
    private static final float[] TEXT_ROTATION = {-90.0F, 90.0F, 0.0F, 180.0F};

    public ScreenLayout host;
    public int screenWidth;
    public int screenHeight;
    public int pictureWidth;
    public int pictureHeight;
    /**
     * Raised when targetFov or the picture size changes; the renderer then adapts the field of
     * view and rebuilds the projection.
     */
    public volatile boolean fovChanged = true;
    /**
     * Field of view in degrees along the screen height, as the camera reports it.
     */
    public float targetFov = 60.0F;
    /**
     * targetFov cut down to the part of the picture the screen shows; used for the projection.
     */
    public float adaptedFov;
    /**
     * Pixels from the screen centre to the marker row; positive means below centre.
     */
    public float touchOffsetY;
    /**
     * The screen edge that faces down, see TEXT_ROTATION; upright until told otherwise.
     */
    public int displayMode = 2;
    /**
     * The box, in metres: the lateral position of its centre, the ground distance it stands at,
     * its width and its height. It spans from the marker to the dragged corner.
     */
    public float centerX;
    public float groundDepth;
    public float cornerWidth;
    public float cornerHeight;
    /**
     * True on a stored photo. No sensor feeds the overlay then, the tilt comes from accelZ.
     */
    public boolean dynamicMode;

    private final GlMatrices matrices = new GlMatrices();
    private volatile FloatBuffer gridBuffer;
    private float gridSide;
    private float groundDistance = OUT_OF_RANGE;
    private float lensHeight;
    private int unitHeight;
    private float accelX;
    private float accelY;
    private float accelZ;
    private float accuracy;
    private int unitChange;
    private boolean gridOn = true;
    private boolean boxOn;
    private boolean boxEnabled = true;

    public DistanceOverlay(Context context, boolean transparent) {
        super(context);
        setGLWrapper(gl -> new GlWrapper((GL10) gl));
        if (transparent) {
            setEGLConfigChooser(8, 8, 8, 8, 16, 0);
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }
        setModel(0.0F, 0.0F, 0.0F, 0.0F);
        // The hosts load the settings before they create the overlay.
        buildGridBuffers(SettingsLoader.shortMeshMass, SettingsLoader.shortMeshScale);
        setRenderer(new OverlayRenderer());
    }

    private static FloatBuffer newBuffer(int floats) {
        return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /**
     * lines lines each way, side metres apart, on the ground and centred under the camera.
     */
    public void buildGridBuffers(int lines, float side) {
        float half = (lines - 1) * side / 2.0F;
        FloatBuffer buffer = newBuffer(lines * 4 * 3);
        for (int i = 0; i < lines; i++) {
            float offset = i * side - half;
            buffer.put(offset).put(0.0F).put(-half).put(offset).put(0.0F).put(half);
            buffer.put(-half).put(0.0F).put(offset).put(half).put(0.0F).put(offset);
        }
        buffer.position(0);
        gridSide = side;
        gridBuffer = buffer;
    }

    /**
     * angles are azimuth, pitch and roll in radians; pitch is the camera's angle below the
     * horizon and roll its turn about its own axis.
     */
    public void updateOrientation(float[] angles, float phoneHeight, boolean box) {
        boxEnabled = box;
        setModel(angles[0], angles[1], angles[2], phoneHeight);
    }

    /**
     * Model matrix for a camera height metres above the ground, looking depression radians
     * below the horizon.
     */
    private void setModel(float azimuth, float depression, float roll, float height) {
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        Matrix.rotateM(m, 0, (float) Math.toDegrees(roll), 0.0F, 0.0F, 1.0F);
        Matrix.rotateM(m, 0, (float) Math.toDegrees(depression), 1.0F, 0.0F, 0.0F);
        Matrix.rotateM(m, 0, (float) Math.toDegrees(azimuth), 0.0F, 1.0F, 0.0F);
        Matrix.translateM(m, 0, 0.0F, -height, 0.0F);
        synchronized (matrices) {
            System.arraycopy(m, 0, matrices.modelMatrix, 0, 16);
        }
    }

    /**
     * On a stored photo the tilt and roll come from the stored gravity (in g, screen axes) and
     * the height from the lens height.
     */
    private void updateStoredTilt() {
        if (dynamicMode) {
            setModel(0.0F, (float) Math.asin(-accelZ), (float) Math.atan2(accelX, -accelY), lensHeight);
        }
    }

    public void setGroundDistance(float metres) {
        groundDistance = metres;
        if (metres > 0.0F && metres < OUT_OF_RANGE) {
            groundDepth = metres;
        }
        updateViews();
    }

    public void setLensHeight(float metres) {
        lensHeight = metres;
        updateStoredTilt();
        updateViews();
    }

    public void setUnitHeight(int code) {
        unitHeight = code;
        updateViews();
    }

    public void setAccelX(float g) {
        accelX = g;
        updateStoredTilt();
    }

    public void setAccelY(float g) {
        accelY = g;
        updateStoredTilt();
    }

    public void setAccelZ(float g) {
        accelZ = g;
        updateStoredTilt();
    }

    public void setAccuracy(float value) {
        accuracy = value;
    }

    /**
     * 0: the accuracy is in cm or inches, 1: in m or feet.
     */
    public void setUnitChange(int change) {
        unitChange = change;
    }

    public void setAccuryText(String text) {
        host.getHintText().setText(text);
    }

    public void setDisplayFlags(boolean grid, boolean box) {
        gridOn = grid;
        boxOn = box;
        updateViews();
    }

    /**
     * 1: drag on the distance text, the marker row follows the finger. 2: drag on the movement
     * image, which sets the box's corner.
     */
    public void handleTouch(int which, MotionEvent e) {
        int action = e.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
            return;
        }
        View dragged = which == 1 ? host.getFooterText() : host.getOverlayImage();
        // The raw position is on the screen; the views are placed in their parent.
        int[] origin = new int[2];
        ((View) dragged.getParent()).getLocationOnScreen(origin);
        float x = e.getRawX() - origin[0];
        float y = e.getRawY() - origin[1];
        if (which == 1) {
            // The hosts measure only rows above this band's lower edge (EasyMeasure's sensor
            // handler, DynamicPhotoEditing.updateLensPosition); the marker keeps its row elsewhere.
            float offset = y - screenHeight / 2.0F;
            float lowest = screenHeight / 2.0F - (dynamicMode ? 150.0F
                    : 100.0F * screenHeight / (int) getResources().getDisplayMetrics().ydpi);
            if (offset <= -screenHeight / 2.0F || offset >= lowest) {
                return;
            }
            touchOffsetY = offset;
            host.setSize((int) x, (int) y);
            if (dynamicMode) {
                ((DynamicPhotoEditing) host).updateLensPosition();
            }
        } else if (which == 2) {
            setBoxCorner(x, y);
        }
        updateViews();
    }

    private double focalPixels() {
        return screenHeight / 2.0D / Math.tan(Math.toRadians(targetFov) / 2.0D);
    }

    /**
     * Angle of the optical axis below the horizon. Live, it follows from the ray through the
     * marker row, which meets the ground groundDepth away. On a stored photo it is the stored
     * tilt, as the marker row need not be the one the photo was measured at.
     */
    private double cameraDepression() {
        if (dynamicMode) {
            return Math.asin(-accelZ);
        }
        return Math.atan2(lensHeight, groundDepth) - Math.atan(touchOffsetY / focalPixels());
    }

    /**
     * Intersects the ray through the screen point (x, y) with the upright plane groundDepth
     * away. The box spans from the marker to that point.
     */
    private void setBoxCorner(float x, float y) {
        double f = focalPixels();
        double p = cameraDepression();
        double dx = x - screenWidth / 2.0D;
        double dy = y - screenHeight / 2.0D;
        double forward = f * Math.cos(p) - dy * Math.sin(p);
        if (forward <= 0.0D) {
            // the ray does not reach the plane in front
            return;
        }
        double t = groundDepth / forward;
        double lateral = dx * t;
        centerX = (float) (lateral / 2.0D);
        cornerWidth = (float) Math.abs(lateral);
        cornerHeight = (float) (lensHeight - t * (dy * Math.cos(p) + f * Math.sin(p)));
    }

    /**
     * Screen position of a point of the box's plane, lateral and height metres from the marker's
     * ground point; the inverse of setBoxCorner.
     */
    private float[] toScreen(double lateral, double height) {
        double f = focalPixels();
        double p = cameraDepression();
        double down = lensHeight - height;
        double forward = groundDepth * Math.cos(p) + down * Math.sin(p);
        double below = down * Math.cos(p) - groundDepth * Math.sin(p);
        return new float[]{
                (float) (screenWidth / 2.0D + f * lateral / forward),
                (float) (screenHeight / 2.0D + f * below / forward)};
    }

    private static void centreOn(View view, float x, float y) {
        view.setX(x - view.getWidth() / 2.0F);
        view.setY(y - view.getHeight() / 2.0F);
    }

    /**
     * The width the view needs for its current text; its last layout may have been for another.
     */
    private static int textWidth(TextView view) {
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return view.getMeasuredWidth();
    }

    private void updateViews() {
        float rowY = screenHeight / 2.0F + touchOffsetY;
        float midX = screenWidth / 2.0F;
        ImageView marker = host.getPreviewImage();
        centreOn(marker, midX, rowY);
        centreOn(host.getIconImage(), midX, rowY);
        TextView footer = host.getFooterText();
        footer.setText(groundDistance >= OUT_OF_RANGE ? "Out of range" : format(groundDistance));
        footer.setX(Math.min(midX + marker.getWidth() / 2.0F, screenWidth - textWidth(footer)));
        footer.setY(rowY - footer.getHeight() / 2.0F);
        TextView hint = host.getHintText();
        hint.setX(Math.min(footer.getX(), screenWidth - textWidth(hint)));
        hint.setY(footer.getY() + footer.getHeight());

        ImageView handle = host.getOverlayImage();
        TextView header = host.getHeaderText();
        TextView status = host.getStatusText();
        int visibility = boxOn ? View.VISIBLE : View.INVISIBLE;
        handle.setVisibility(visibility);
        header.setVisibility(visibility);
        status.setVisibility(visibility);
        header.setText(format(cornerWidth));
        status.setText(format(Math.abs(cornerHeight)));
        // Until a corner is set the handle keeps its place in the layout.
        if (cornerWidth != 0.0F || cornerHeight != 0.0F) {
            float[] base = toScreen(0.0D, 0.0D);
            float[] corner = toScreen(2.0D * centerX, cornerHeight);
            centreOn(handle, corner[0], corner[1]);
            header.setX((base[0] + corner[0]) / 2.0F - header.getWidth() / 2.0F);
            header.setY(corner[1] - handle.getHeight() / 2.0F - header.getHeight());
            status.setX(corner[0] >= base[0]
                    ? corner[0] + handle.getWidth() / 2.0F
                    : corner[0] - handle.getWidth() / 2.0F - status.getWidth());
            status.setY((base[1] + corner[1]) / 2.0F - status.getHeight() / 2.0F);
        }
        float rotation = TEXT_ROTATION[displayMode];
        footer.setRotation(rotation);
        hint.setRotation(rotation);
        header.setRotation(rotation);
        status.setRotation(rotation);
    }

    /**
     * Unit codes: 0 centimetres, 2 metres, 1 feet and inches, 3 inches, 4 yards.
     */
    private String format(float metres) {
        switch (unitHeight) {
            case 1:
                long inches = Math.round(metres * 39.3701D);
                return inches / 12 + "' " + inches % 12 + "''";
            case 2:
                return String.format("%3.2f m", metres);
            case 3:
                return String.format("%3.0f in", metres * 39.3701F);
            case 4:
                return String.format("%3.2f yd", metres / 0.9144F);
            default:
                return String.format("%3.0f cm", metres * 100.0F);
        }
    }

    /**
     * The accuracy in metres, from the value and unit formatAccuracy chose.
     */
    private float accuracyMetres() {
        boolean imperial = unitHeight == 1 || unitHeight == 3 || unitHeight == 4;
        if (unitChange == 0) {
            return accuracy * (imperial ? 0.0254F : 0.01F);
        }
        return accuracy * (imperial ? 0.3048F : 1.0F);
    }

    /**
     * Long side of the picture along the screen height; the screen shows the picture scaled to
     * cover it, so only part of the long side may be visible.
     */
    private float adaptFov() {
        if (pictureWidth <= 0 || pictureHeight <= 0) {
            return targetFov;
        }
        float longSide = Math.max(pictureWidth, pictureHeight);
        float shortSide = Math.min(pictureWidth, pictureHeight);
        float scale = Math.max(screenHeight / longSide, screenWidth / shortSide);
        double visible = screenHeight / (longSide * scale);
        return (float) Math.toDegrees(2.0D * Math.atan(Math.tan(Math.toRadians(targetFov) / 2.0D) * visible));
    }

    private static void putLine(FloatBuffer b, float x1, float y1, float z1, float x2, float y2, float z2) {
        b.put(x1).put(y1).put(z1).put(x2).put(y2).put(z2);
    }

    private class OverlayRenderer implements GLSurfaceView.Renderer {
        /**
         * Accuracy band (2 lines) and box (4 lines), rebuilt every frame.
         */
        private final FloatBuffer markerLines = newBuffer(12 * 3);
        private Vector2 surfaceSize = new Vector2(1, 1);

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            gl.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
            gl.glEnable(GL10.GL_BLEND);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glLineWidth(2.0F);
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            gl.glViewport(0, 0, width, height);
            surfaceSize = new Vector2(width, height);
            updateProjection(gl);
        }

        private void updateProjection(GL10 gl) {
            fovChanged = false;
            adaptedFov = adaptFov();
            Matrix.perspectiveM(matrices.projectionMatrix, 0, adaptedFov,
                    surfaceSize.width / surfaceSize.height, 0.1F, 1000.0F);
            matrices.applyProjectionMatrix(gl);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            if (fovChanged) {
                updateProjection(gl);
            }
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
            synchronized (matrices) {
                matrices.applyModelMatrix(gl);
            }
            FloatBuffer grid = gridBuffer;
            if (gridOn && grid != null) {
                gl.glColor4f(1.0F, 1.0F, 1.0F, 0.5F);
                gl.glVertexPointer(3, GL10.GL_FLOAT, 0, grid);
                gl.glDrawArrays(GL10.GL_LINES, 0, grid.capacity() / 3);
            }

            // The band and the box stand at the marker, so they are drawn with the tilt the
            // handle is placed with rather than the sensor's.
            markerLines.position(0);
            if (groundDistance < OUT_OF_RANGE) {
                float near = -(groundDepth - accuracyMetres());
                float far = -(groundDepth + accuracyMetres());
                putLine(markerLines, -gridSide, 0.0F, near, gridSide, 0.0F, near);
                putLine(markerLines, -gridSide, 0.0F, far, gridSide, 0.0F, far);
            }
            int band = markerLines.position() / 3;
            if (boxOn && boxEnabled) {
                float x = 2.0F * centerX;
                float h = cornerHeight;
                float z = -groundDepth;
                putLine(markerLines, 0.0F, 0.0F, z, x, 0.0F, z);
                putLine(markerLines, x, 0.0F, z, x, h, z);
                putLine(markerLines, x, h, z, 0.0F, h, z);
                putLine(markerLines, 0.0F, h, z, 0.0F, 0.0F, z);
            }
            int count = markerLines.position() / 3;
            markerLines.position(0);
            gl.glPushMatrix();
            gl.glLoadIdentity();
            gl.glRotatef((float) Math.toDegrees(cameraDepression()), 1.0F, 0.0F, 0.0F);
            gl.glTranslatef(0.0F, -lensHeight, 0.0F);
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, markerLines);
            gl.glColor4f(1.0F, 0.8F, 0.0F, 0.8F);
            gl.glDrawArrays(GL10.GL_LINES, 0, band);
            gl.glColor4f(0.0F, 1.0F, 0.0F, 1.0F);
            gl.glDrawArrays(GL10.GL_LINES, band, count - band);
            gl.glPopMatrix();
        }
    }
}
