/*
 * Holds a model-view and a projection matrix as 16-float arrays and loads either one into its
 * matching GL matrix mode through a GlWrapper.
 */
package app.overlay;

import javax.microedition.khronos.opengles.GL10;

public class GlMatrices
{
  public float[] modelMatrix = new float[16];
  public float[] projectionMatrix = new float[16];

  private void applyMatrix(GL10 gl, int type, float[] matrix)
  {
    // The cast throws ClassCastException for any GL10 that is not a GlWrapper.
    GlWrapper wrapper = (GlWrapper)gl;
    wrapper.glMatrixMode(type);
    wrapper.loadMatrix(matrix, 0);
  }

  public void applyModelMatrix(GL10 gl)
  {
    applyMatrix(gl, GL10.GL_MODELVIEW, this.modelMatrix);
  }

  public void applyProjectionMatrix(GL10 gl)
  {
    applyMatrix(gl, GL10.GL_PROJECTION, this.projectionMatrix);
  }
}
