/*
 * Tests MatrixStack, a stack of 4x4 column-major matrices read back through getMatrix. It checks
 * the stack's depth limits and how loads, pushes, multiplies, translations and rotations compose
 * on the top level. Each test builds its own stack, so no state carries between them.
 */
package app.overlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class MatrixStackTest {
    /**
     * Copies the top level's 16 floats into a fresh array so each result can be compared whole.
     */
    private static float[] top(MatrixStack stack) {
        float[] m = new float[16];
        stack.getMatrix(m, 0);
        return m;
    }

    @Test
    public void pushAndPopStayWithinThirtyTwoLevels() {
        MatrixStack stack = new MatrixStack();
        assertEquals("stack underflow", assertThrows(IllegalArgumentException.class, stack::pop).getMessage());
        // A new stack already holds one level that cannot be popped, so 31 pushes fill all 32
        // levels and the next push overflows.
        for (int i = 0; i < 31; i++) {
            stack.push();
        }
        assertEquals("stack overflow", assertThrows(IllegalArgumentException.class, stack::push).getMessage());
        stack.pop();
    }

    @Test
    public void levelsComposeLikeGlMatrices() {
        MatrixStack stack = new MatrixStack();
        // Fixed point: 0x10000 is 1.0; a translation by (1, 2, 3) in column-major order.
        int[] fixed = {0x10000, 0, 0, 0, 0, 0x10000, 0, 0, 0, 0, 0x10000, 0, 0x10000, 0x20000, 0x30000, 0x10000};
        stack.loadFixedFromArray(fixed, 0);
        float[] translated = top(stack);
        assertArrayEquals(new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 1, 2, 3, 1}, translated, 0.0F);

        stack.push();
        assertArrayEquals(translated, top(stack), 0.0F);
        // Current times operand: the scale acts before the translation, which stays (1, 2, 3).
        stack.multiply(new float[]{2, 0, 0, 0, 0, 2, 0, 0, 0, 0, 2, 0, 0, 0, 0, 1}, 0);
        stack.translate(1, 1, 1);
        assertArrayEquals(new float[]{2, 0, 0, 0, 0, 2, 0, 0, 0, 0, 2, 0, 3, 4, 5, 1}, top(stack), 0.0F);
        stack.push();
        // Turning 90 degrees about z sends x to y and y to -x. The scaled x column becomes (0, 2,
        // 0) and the y column becomes (-2, 0, 0), while the translation column stays (3, 4, 5).
        stack.rotate(90, 0, 0, 1);
        float[] rotated = {0, 2, 0, 0, -2, 0, 0, 0, 0, 0, 2, 0, 3, 4, 5, 1};
        assertArrayEquals(rotated, top(stack), 1e-6F);
        // Popping drops the rotation, so the fixed-point turn below starts from the same scaled
        // and translated matrix.
        stack.pop();
        // The same turn in fixed point: 90 degrees about z.
        stack.rotateFixed(90 << 16, 0, 0, 0x10000);
        assertArrayEquals(rotated, top(stack), 1e-6F);

        stack.pop();
        assertArrayEquals(translated, top(stack), 0.0F);
    }
}
