/*
 * Wraps a GL10 so that every matrix call reaches the real context first and is then repeated on
 * the MatrixStack chosen by the last glMatrixMode, while every other call is forwarded unchanged.
 * The only state added to GL's own is the three stacks and the selector current, which picks one
 * of them. The mirror stays in step only while mode changes, loads, multiplies, transforms, pushes
 * and pops all go through this wrapper; a call made directly on the wrapped GL changes GL's
 * matrices without touching the stacks. DistanceOverlay installs it with setGLWrapper, so the GL
 * its renderer receives in onSurfaceCreated, onSurfaceChanged and onDrawFrame is this wrapper.
 */
package app.overlay;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Passes every call on to the GL10 it wraps and mirrors the matrix calls onto one MatrixStack per
 * matrix mode, so the current matrices are known without reading them back from GL.
 */
public class GlWrapper implements GL10 {
    /**
     * The wrapped context. Each method calls it before touching a stack, so if the GL call throws,
     * the stack is left as it was.
     */
    private final GL10 gl;
    private final MatrixStack modelView = new MatrixStack();
    private final MatrixStack projection = new MatrixStack();
    private final MatrixStack texture = new MatrixStack();
    /**
     * GL starts in GL_MODELVIEW mode, so the selector starts on the model-view stack to match it
     * until the first glMatrixMode.
     */
    private MatrixStack current = modelView;

    public GlWrapper(GL10 gl) {
        this.gl = gl;
    }

    /**
     * Loads the matrix into GL and into the stack of the current mode.
     */
    public void loadMatrix(float[] m, int offset) {
        // Routed through glLoadMatrixf rather than straight to GL, so a load made with this helper
        // reaches the mirror as well as GL.
        glLoadMatrixf(m, offset);
    }

    public void glMatrixMode(int mode) {
        // GL switches mode first. A mode other than the three handled below leaves current
        // unchanged, so later matrix calls are then mirrored onto the stack selected before.
        gl.glMatrixMode(mode);
        switch (mode) {
            case GL_MODELVIEW:
                current = modelView;
                break;
            case GL_PROJECTION:
                current = projection;
                break;
            case GL_TEXTURE:
                current = texture;
                break;
        }
    }

    public void glLoadIdentity() {
        // Resets only the stack of the current mode, just as GL resets only the matrix of the
        // current mode; the renderer's onDrawFrame relies on this between its push and pop.
        gl.glLoadIdentity();
        current.loadIdentity();
    }

    public void glLoadMatrixf(float[] m, int offset) {
        // The same array and offset go to both, so GL and the stack read the same sixteen values
        // starting at offset.
        gl.glLoadMatrixf(m, offset);
        current.loadFromArray(m, offset);
    }

    // GL reads the buffer without moving its position, so the stack reads a duplicate.
    public void glLoadMatrixf(FloatBuffer m) {
        gl.glLoadMatrixf(m);
        current.loadFromBuffer(m.duplicate());
    }

    /**
     * The x variants carry GL's 16.16 fixed-point values. The stack gets the raw ints through its
     * Fixed methods, so any conversion to float happens there.
     */
    public void glLoadMatrixx(int[] m, int offset) {
        gl.glLoadMatrixx(m, offset);
        current.loadFixedFromArray(m, offset);
    }

    public void glLoadMatrixx(IntBuffer m) {
        // As with the float buffer, a duplicate shares the contents but has its own position, so
        // the stack can read without moving the caller's position.
        gl.glLoadMatrixx(m);
        current.loadFixedFromBuffer(m.duplicate());
    }

    public void glMultMatrixf(float[] m, int offset) {
        // GL multiplies the current matrix on the right by m. The stack's multiply has to use the
        // same order, or the mirror drifts from GL after the first product.
        gl.glMultMatrixf(m, offset);
        current.multiply(m, offset);
    }

    public void glMultMatrixf(FloatBuffer m) {
        gl.glMultMatrixf(m);
        current.multiplyBuffer(m.duplicate());
    }

    public void glMultMatrixx(int[] m, int offset) {
        gl.glMultMatrixx(m, offset);
        current.multiplyFixedArray(m, offset);
    }

    public void glMultMatrixx(IntBuffer m) {
        gl.glMultMatrixx(m);
        current.multiplyFixedBuffer(m.duplicate());
    }

    public void glFrustumf(float left, float right, float bottom, float top, float near, float far) {
        // Applies to whichever mode is current, not only to the projection, matching GL.
        gl.glFrustumf(left, right, bottom, top, near, far);
        current.frustum(left, right, bottom, top, near, far);
    }

    public void glFrustumx(int left, int right, int bottom, int top, int near, int far) {
        gl.glFrustumx(left, right, bottom, top, near, far);
        current.frustumFixed(left, right, bottom, top, near, far);
    }

    /**
     * The ortho and frustum variants pass their six bounds unchanged and in the same order to the
     * stack as to GL.
     */
    public void glOrthof(float left, float right, float bottom, float top, float near, float far) {
        gl.glOrthof(left, right, bottom, top, near, far);
        current.ortho(left, right, bottom, top, near, far);
    }

    public void glOrthox(int left, int right, int bottom, int top, int near, int far) {
        gl.glOrthox(left, right, bottom, top, near, far);
        current.orthoFixed(left, right, bottom, top, near, far);
    }

    public void glRotatef(float angle, float x, float y, float z) {
        // The angle is in degrees, as GL expects. The renderer converts cameraDepression from
        // radians with Math.toDegrees before calling here.
        gl.glRotatef(angle, x, y, z);
        current.rotate(angle, x, y, z);
    }

    public void glRotatex(int angle, int x, int y, int z) {
        gl.glRotatex(angle, x, y, z);
        current.rotateFixed(angle, x, y, z);
    }

    public void glScalef(float x, float y, float z) {
        gl.glScalef(x, y, z);
        current.scale(x, y, z);
    }

    public void glScalex(int x, int y, int z) {
        gl.glScalex(x, y, z);
        current.scaleFixed(x, y, z);
    }

    public void glTranslatef(float x, float y, float z) {
        // In onDrawFrame this moves the band and box down by lensHeight, after the rotation, so
        // the camera's height above the ground is applied in the rotated frame.
        gl.glTranslatef(x, y, z);
        current.translate(x, y, z);
    }

    public void glTranslatex(int x, int y, int z) {
        gl.glTranslatex(x, y, z);
        current.translateFixed(x, y, z);
    }

    public void glPushMatrix() {
        // Pushes only the current mode's stack. A pop made after switching modes pops a different
        // stack, just as it does in GL, so pushes and pops have to be paired within the same mode.
        gl.glPushMatrix();
        current.push();
    }

    public void glPopMatrix() {
        // onDrawFrame pops right after drawing the band and box, so the model matrix it loaded
        // from GlMatrices is back in place for the next frame's grid.
        gl.glPopMatrix();
        current.pop();
    }

    // The remaining calls pass straight through.

    public void glActiveTexture(int arg0) {
        // Selects the texture unit in GL only. The texture selector in glMatrixMode does not
        // change, since there is one texture stack whatever the active unit.
        gl.glActiveTexture(arg0);
    }

    public void glAlphaFunc(int arg0, float arg1) {
        gl.glAlphaFunc(arg0, arg1);
    }

    public void glAlphaFuncx(int arg0, int arg1) {
        gl.glAlphaFuncx(arg0, arg1);
    }

    public void glBindTexture(int arg0, int arg1) {
        gl.glBindTexture(arg0, arg1);
    }

    public void glBlendFunc(int arg0, int arg1) {
        // onSurfaceCreated calls this with source alpha and one minus source alpha, so the grid
        // drawn at alpha 0.5 blends over the camera picture.
        gl.glBlendFunc(arg0, arg1);
    }

    public void glClear(int arg0) {
        // onDrawFrame clears only the colour buffer. No depth test is enabled there, so lines are
        // drawn in call order.
        gl.glClear(arg0);
    }

    public void glClearColor(float arg0, float arg1, float arg2, float arg3) {
        // The renderer clears to fully transparent black, which lets a translucent surface show
        // the view underneath.
        gl.glClearColor(arg0, arg1, arg2, arg3);
    }

    public void glClearColorx(int arg0, int arg1, int arg2, int arg3) {
        gl.glClearColorx(arg0, arg1, arg2, arg3);
    }

    public void glClearDepthf(float arg0) {
        gl.glClearDepthf(arg0);
    }

    public void glClearDepthx(int arg0) {
        gl.glClearDepthx(arg0);
    }

    public void glClearStencil(int arg0) {
        gl.glClearStencil(arg0);
    }

    public void glClientActiveTexture(int arg0) {
        gl.glClientActiveTexture(arg0);
    }

    public void glColor4f(float arg0, float arg1, float arg2, float arg3) {
        // No state is kept for the colour. Each draw in onDrawFrame sets its own colour first, so
        // the band and the box get different colours.
        gl.glColor4f(arg0, arg1, arg2, arg3);
    }

    public void glColor4x(int arg0, int arg1, int arg2, int arg3) {
        gl.glColor4x(arg0, arg1, arg2, arg3);
    }

    public void glColorMask(boolean arg0, boolean arg1, boolean arg2, boolean arg3) {
        gl.glColorMask(arg0, arg1, arg2, arg3);
    }

    public void glColorPointer(int arg0, int arg1, int arg2, Buffer arg3) {
        gl.glColorPointer(arg0, arg1, arg2, arg3);
    }

    public void glCompressedTexImage2D(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, Buffer arg7) {
        gl.glCompressedTexImage2D(arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7);
    }

    public void glCompressedTexSubImage2D(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, Buffer arg8) {
        gl.glCompressedTexSubImage2D(arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8);
    }

    public void glCopyTexImage2D(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7) {
        gl.glCopyTexImage2D(arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7);
    }

    public void glCopyTexSubImage2D(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7) {
        gl.glCopyTexSubImage2D(arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7);
    }

    public void glCullFace(int arg0) {
        gl.glCullFace(arg0);
    }

    public void glDeleteTextures(int arg0, int[] arg1, int arg2) {
        gl.glDeleteTextures(arg0, arg1, arg2);
    }

    public void glDeleteTextures(int arg0, IntBuffer arg1) {
        gl.glDeleteTextures(arg0, arg1);
    }

    public void glDepthFunc(int arg0) {
        gl.glDepthFunc(arg0);
    }

    public void glDepthMask(boolean arg0) {
        gl.glDepthMask(arg0);
    }

    public void glDepthRangef(float arg0, float arg1) {
        gl.glDepthRangef(arg0, arg1);
    }

    public void glDepthRangex(int arg0, int arg1) {
        gl.glDepthRangex(arg0, arg1);
    }

    public void glDisable(int arg0) {
        gl.glDisable(arg0);
    }

    public void glDisableClientState(int arg0) {
        gl.glDisableClientState(arg0);
    }

    public void glDrawArrays(int arg0, int arg1, int arg2) {
        // Draws from the array set with glVertexPointer, counting whole vertices. In onDrawFrame
        // one buffer holds the band followed by the box, and two calls split it at the band's
        // vertex count.
        gl.glDrawArrays(arg0, arg1, arg2);
    }

    public void glDrawElements(int arg0, int arg1, int arg2, Buffer arg3) {
        gl.glDrawElements(arg0, arg1, arg2, arg3);
    }

    public void glEnable(int arg0) {
        gl.glEnable(arg0);
    }

    public void glEnableClientState(int arg0) {
        // The renderer enables the vertex array once at surface creation. Each glDrawArrays call
        // depends on it staying enabled.
        gl.glEnableClientState(arg0);
    }

    public void glFinish() {
        gl.glFinish();
    }

    public void glFlush() {
        gl.glFlush();
    }

    public void glFogf(int arg0, float arg1) {
        gl.glFogf(arg0, arg1);
    }

    public void glFogfv(int arg0, float[] arg1, int arg2) {
        gl.glFogfv(arg0, arg1, arg2);
    }

    public void glFogfv(int arg0, FloatBuffer arg1) {
        gl.glFogfv(arg0, arg1);
    }

    public void glFogx(int arg0, int arg1) {
        gl.glFogx(arg0, arg1);
    }

    public void glFogxv(int arg0, int[] arg1, int arg2) {
        gl.glFogxv(arg0, arg1, arg2);
    }

    public void glFogxv(int arg0, IntBuffer arg1) {
        gl.glFogxv(arg0, arg1);
    }

    public void glFrontFace(int arg0) {
        gl.glFrontFace(arg0);
    }

    public void glGenTextures(int arg0, int[] arg1, int arg2) {
        gl.glGenTextures(arg0, arg1, arg2);
    }

    public void glGenTextures(int arg0, IntBuffer arg1) {
        gl.glGenTextures(arg0, arg1);
    }

    public int glGetError() {
        // Reports errors from the wrapped context only. A matrix call that fails in GL has still
        // been applied to the stack by then.
        return gl.glGetError();
    }

    public void glGetIntegerv(int arg0, int[] arg1, int arg2) {
        gl.glGetIntegerv(arg0, arg1, arg2);
    }

    public void glGetIntegerv(int arg0, IntBuffer arg1) {
        gl.glGetIntegerv(arg0, arg1);
    }

    public String glGetString(int arg0) {
        return gl.glGetString(arg0);
    }

    public void glHint(int arg0, int arg1) {
        gl.glHint(arg0, arg1);
    }

    public void glLightModelf(int arg0, float arg1) {
        gl.glLightModelf(arg0, arg1);
    }

    public void glLightModelfv(int arg0, float[] arg1, int arg2) {
        gl.glLightModelfv(arg0, arg1, arg2);
    }

    public void glLightModelfv(int arg0, FloatBuffer arg1) {
        gl.glLightModelfv(arg0, arg1);
    }

    public void glLightModelx(int arg0, int arg1) {
        gl.glLightModelx(arg0, arg1);
    }

    public void glLightModelxv(int arg0, int[] arg1, int arg2) {
        gl.glLightModelxv(arg0, arg1, arg2);
    }

    public void glLightModelxv(int arg0, IntBuffer arg1) {
        gl.glLightModelxv(arg0, arg1);
    }

    public void glLightf(int arg0, int arg1, float arg2) {
        gl.glLightf(arg0, arg1, arg2);
    }

    public void glLightfv(int arg0, int arg1, float[] arg2, int arg3) {
        gl.glLightfv(arg0, arg1, arg2, arg3);
    }

    public void glLightfv(int arg0, int arg1, FloatBuffer arg2) {
        gl.glLightfv(arg0, arg1, arg2);
    }

    public void glLightx(int arg0, int arg1, int arg2) {
        gl.glLightx(arg0, arg1, arg2);
    }

    public void glLightxv(int arg0, int arg1, int[] arg2, int arg3) {
        gl.glLightxv(arg0, arg1, arg2, arg3);
    }

    public void glLightxv(int arg0, int arg1, IntBuffer arg2) {
        gl.glLightxv(arg0, arg1, arg2);
    }

    public void glLineWidth(float arg0) {
        // The renderer sets the line width once at surface creation, so the grid, band and box all
        // share it.
        gl.glLineWidth(arg0);
    }

    public void glLineWidthx(int arg0) {
        gl.glLineWidthx(arg0);
    }

    public void glLogicOp(int arg0) {
        gl.glLogicOp(arg0);
    }

    public void glMaterialf(int arg0, int arg1, float arg2) {
        gl.glMaterialf(arg0, arg1, arg2);
    }

    public void glMaterialfv(int arg0, int arg1, float[] arg2, int arg3) {
        gl.glMaterialfv(arg0, arg1, arg2, arg3);
    }

    public void glMaterialfv(int arg0, int arg1, FloatBuffer arg2) {
        gl.glMaterialfv(arg0, arg1, arg2);
    }

    public void glMaterialx(int arg0, int arg1, int arg2) {
        gl.glMaterialx(arg0, arg1, arg2);
    }

    public void glMaterialxv(int arg0, int arg1, int[] arg2, int arg3) {
        gl.glMaterialxv(arg0, arg1, arg2, arg3);
    }

    public void glMaterialxv(int arg0, int arg1, IntBuffer arg2) {
        gl.glMaterialxv(arg0, arg1, arg2);
    }

    public void glMultiTexCoord4f(int arg0, float arg1, float arg2, float arg3, float arg4) {
        gl.glMultiTexCoord4f(arg0, arg1, arg2, arg3, arg4);
    }

    public void glMultiTexCoord4x(int arg0, int arg1, int arg2, int arg3, int arg4) {
        gl.glMultiTexCoord4x(arg0, arg1, arg2, arg3, arg4);
    }

    public void glNormal3f(float arg0, float arg1, float arg2) {
        gl.glNormal3f(arg0, arg1, arg2);
    }

    public void glNormal3x(int arg0, int arg1, int arg2) {
        gl.glNormal3x(arg0, arg1, arg2);
    }

    public void glNormalPointer(int arg0, int arg1, Buffer arg2) {
        gl.glNormalPointer(arg0, arg1, arg2);
    }

    public void glPixelStorei(int arg0, int arg1) {
        gl.glPixelStorei(arg0, arg1);
    }

    public void glPointSize(float arg0) {
        gl.glPointSize(arg0);
    }

    public void glPointSizex(int arg0) {
        gl.glPointSizex(arg0);
    }

    public void glPolygonOffset(float arg0, float arg1) {
        gl.glPolygonOffset(arg0, arg1);
    }

    public void glPolygonOffsetx(int arg0, int arg1) {
        gl.glPolygonOffsetx(arg0, arg1);
    }

    public void glReadPixels(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, Buffer arg6) {
        gl.glReadPixels(arg0, arg1, arg2, arg3, arg4, arg5, arg6);
    }

    public void glSampleCoverage(float arg0, boolean arg1) {
        gl.glSampleCoverage(arg0, arg1);
    }

    public void glSampleCoveragex(int arg0, boolean arg1) {
        gl.glSampleCoveragex(arg0, arg1);
    }

    public void glScissor(int arg0, int arg1, int arg2, int arg3) {
        gl.glScissor(arg0, arg1, arg2, arg3);
    }

    public void glShadeModel(int arg0) {
        gl.glShadeModel(arg0);
    }

    public void glStencilFunc(int arg0, int arg1, int arg2) {
        gl.glStencilFunc(arg0, arg1, arg2);
    }

    public void glStencilMask(int arg0) {
        gl.glStencilMask(arg0);
    }

    public void glStencilOp(int arg0, int arg1, int arg2) {
        gl.glStencilOp(arg0, arg1, arg2);
    }

    public void glTexCoordPointer(int arg0, int arg1, int arg2, Buffer arg3) {
        gl.glTexCoordPointer(arg0, arg1, arg2, arg3);
    }

    public void glTexEnvf(int arg0, int arg1, float arg2) {
        gl.glTexEnvf(arg0, arg1, arg2);
    }

    public void glTexEnvfv(int arg0, int arg1, float[] arg2, int arg3) {
        gl.glTexEnvfv(arg0, arg1, arg2, arg3);
    }

    public void glTexEnvfv(int arg0, int arg1, FloatBuffer arg2) {
        gl.glTexEnvfv(arg0, arg1, arg2);
    }

    public void glTexEnvx(int arg0, int arg1, int arg2) {
        gl.glTexEnvx(arg0, arg1, arg2);
    }

    public void glTexEnvxv(int arg0, int arg1, int[] arg2, int arg3) {
        gl.glTexEnvxv(arg0, arg1, arg2, arg3);
    }

    public void glTexEnvxv(int arg0, int arg1, IntBuffer arg2) {
        gl.glTexEnvxv(arg0, arg1, arg2);
    }

    public void glTexImage2D(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, Buffer arg8) {
        gl.glTexImage2D(arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8);
    }

    public void glTexParameterf(int arg0, int arg1, float arg2) {
        gl.glTexParameterf(arg0, arg1, arg2);
    }

    public void glTexParameterx(int arg0, int arg1, int arg2) {
        gl.glTexParameterx(arg0, arg1, arg2);
    }

    public void glTexSubImage2D(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, Buffer arg8) {
        gl.glTexSubImage2D(arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8);
    }

    public void glVertexPointer(int arg0, int arg1, int arg2, Buffer arg3) {
        // GL reads the vertices starting at the buffer's current position. The renderer therefore
        // sets markerLines back to position zero before passing it here.
        gl.glVertexPointer(arg0, arg1, arg2, arg3);
    }

    public void glViewport(int arg0, int arg1, int arg2, int arg3) {
        // The viewport is not a matrix, so no stack is touched. onSurfaceChanged sets it before
        // rebuilding the projection for the new aspect ratio.
        gl.glViewport(arg0, arg1, arg2, arg3);
    }
}
