package app.overlay;

import javax.microedition.khronos.opengles.GL10;

public class GlMatrices
{
  public float[] modelMatrix = new float[16];
  public float[] projectionMatrix = new float[16];

  /**
   * Selects the mode before loading, so the matrix replaces the selected stack.
   */
  private void applyMatrix(GL10 gl, int type, float[] matrix)
  {
    // gl must be a GlWrapper. Any other GL10 throws ClassCastException.
    GlWrapper gl2 = (GlWrapper)gl;
    gl2.glMatrixMode(type);
    gl2.loadMatrix(matrix, 0);
  }

  // 5888 is GL_MODELVIEW
  public void applyModelMatrix(GL10 gl)
  {
    applyMatrix(gl, 5888, this.modelMatrix);
  }

  // 5889 is GL_PROJECTION
  public void applyProjectionMatrix(GL10 gl)
  {
    applyMatrix(gl, 5889, this.projectionMatrix);
  }
}
