/*
 * Holds a width and height as floats, set from integer arguments.
 */
package app.geometry;

/**
 * 2D Vector Class
 */
public class Vector2{
    public float width = 0.f;
    public float height = 0.f;

    public Vector2(int w, int h) {
        width = w;
        height = h;
    }
}
