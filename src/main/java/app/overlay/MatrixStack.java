/*
 * Keeps an OpenGL-style matrix stack in one float array of 32 column-major 4x4 matrices, where top
 * is the float offset of the current matrix. Every load, multiply, projection and transform call
 * rewrites only the matrix at top, while push copies it one slot up and pop drops it. Fixed-point
 * variants convert each 16.16 argument to float and reuse the float paths. A 32-float scratch
 * array holds a right-hand operand in its upper half, so multiply can copy the current matrix into
 * its lower half without clobbering it.
 */
package app.overlay;

import android.opengl.Matrix;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class MatrixStack
{
  private float[] matrices;
  /**
   * An offset in floats, not a level index: level n starts at 16*n, so top is always a multiple of
   * 16.
   */
  private int top;
  private float[] tempMatrix;

  public MatrixStack()
  {
    allocate(32);
  }

  private void adjustTop(int distance)
  {
    this.top += 16 * distance;
  }

  private void allocate(int levels)
  {
    this.matrices = new float[16 * levels];
    this.tempMatrix = new float[32];
    // Called while top is still 0, so only level 0 starts as identity; higher levels get their
    // contents from push.
    loadIdentity();
  }

  // Converts a 16.16 fixed-point value to float.
  private float fixedToFloat(int fixed)
  {
    // One unit is 1/65536, so 65536 becomes 1.0 and 32768 becomes 0.5.
    return fixed * 1.5258789e-05F;
  }

  private void checkBounds(int distance)
  {
    // With 32 levels (512 floats), a push from top 496 gives 512, and 512 + 16 > 512 throws
    // overflow; a pop from 0 gives -16 and throws underflow.
    int newTop = this.top + 16 * distance;
    if (newTop < 0)
      throw new IllegalArgumentException("stack underflow");
    if (newTop + 16 > this.matrices.length)
      throw new IllegalArgumentException("stack overflow");
  }

  public void getMatrix(float[] dest, int offset)
  {
    System.arraycopy(this.matrices, this.top, dest, offset, 16);
  }

  public void frustum(float left, float right, float bottom, float top, float near, float far)
  {
    Matrix.frustumM(this.matrices, this.top, left, right, bottom, top, near, far);
  }

  public void frustumFixed(int left, int right, int bottom, int top, int near, int far)
  {
    frustum(fixedToFloat(left), fixedToFloat(right), fixedToFloat(bottom), fixedToFloat(top), fixedToFloat(near), fixedToFloat(far));
  }

  public void loadIdentity()
  {
    Matrix.setIdentityM(this.matrices, this.top);
  }

  public void loadFromBuffer(FloatBuffer buffer)
  {
    buffer.get(this.matrices, this.top, 16);
  }

  public void loadFromArray(float[] array, int offset)
  {
    System.arraycopy(array, offset, this.matrices, this.top, 16);
  }

  public void loadFixedFromBuffer(IntBuffer buffer)
  {
    for (int i = 0; i < 16; i++)
      this.matrices[(this.top + i)] = fixedToFloat(buffer.get());
  }

  public void loadFixedFromArray(int[] array, int offset)
  {
    for (int i = 0; i < 16; i++)
      this.matrices[(this.top + i)] = fixedToFloat(array[(offset + i)]);
  }

  public void multiplyBuffer(FloatBuffer buffer)
  {
    buffer.get(this.tempMatrix, 16, 16);
    multiply(this.tempMatrix, 16);
  }

  public void multiply(float[] array, int offset)
  {
    // The current matrix is copied out first because multiplyMM must not write over either of its
    // inputs; the product current × argument then replaces the top slot, so the argument is
    // applied on the right.
    System.arraycopy(this.matrices, this.top, this.tempMatrix, 0, 16);
    Matrix.multiplyMM(this.matrices, this.top, this.tempMatrix, 0, array, offset);
  }

  public void multiplyFixedBuffer(IntBuffer buffer)
  {
    for (int i = 0; i < 16; i++)
      this.tempMatrix[(i + 16)] = fixedToFloat(buffer.get());
    multiply(this.tempMatrix, 16);
  }

  public void multiplyFixedArray(int[] array, int offset)
  {
    for (int i = 0; i < 16; i++)
      this.tempMatrix[(i + 16)] = fixedToFloat(array[(offset + i)]);
    multiply(this.tempMatrix, 16);
  }

  public void ortho(float left, float right, float bottom, float top, float near, float far)
  {
    Matrix.orthoM(this.matrices, this.top, left, right, bottom, top, near, far);
  }

  public void orthoFixed(int left, int right, int bottom, int top, int near, int far)
  {
    ortho(fixedToFloat(left), fixedToFloat(right), fixedToFloat(bottom), fixedToFloat(top), fixedToFloat(near), fixedToFloat(far));
  }

  public void pop()
  {
    checkBounds(-1);
    adjustTop(-1);
  }

  public void push()
  {
    checkBounds(1);
    // The new top starts as a copy of the matrix below, so later transforms build on it and a pop
    // restores the earlier matrix unchanged.
    System.arraycopy(this.matrices, this.top, this.matrices, this.top + 16, 16);
    adjustTop(1);
  }

  public void rotate(float angle, float x, float y, float z)
  {
    // The rotation goes into scratch[0..16) and the current matrix into scratch[16..32), so
    // current × rotation is written back to the top slot without overlapping either input.
    Matrix.setRotateM(this.tempMatrix, 0, angle, x, y, z);
    System.arraycopy(this.matrices, this.top, this.tempMatrix, 16, 16);
    Matrix.multiplyMM(this.matrices, this.top, this.tempMatrix, 16, this.tempMatrix, 0);
  }

  public void rotateFixed(int angle, int x, int y, int z)
  {
    rotate(fixedToFloat(angle), fixedToFloat(x), fixedToFloat(y), fixedToFloat(z));
  }

  public void scale(float x, float y, float z)
  {
    Matrix.scaleM(this.matrices, this.top, x, y, z);
  }

  public void scaleFixed(int x, int y, int z)
  {
    scale(fixedToFloat(x), fixedToFloat(y), fixedToFloat(z));
  }

  public void translate(float x, float y, float z)
  {
    Matrix.translateM(this.matrices, this.top, x, y, z);
  }

  public void translateFixed(int x, int y, int z)
  {
    translate(fixedToFloat(x), fixedToFloat(y), fixedToFloat(z));
  }
}
