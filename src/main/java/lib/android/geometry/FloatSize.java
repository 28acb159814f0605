/*
 * A mutable pair of float sizes, with public fields and no checks.
 */
package lib.android.geometry;

public class FloatSize {
    public float width;
    public float height;

    public FloatSize(float width, float height) {
        this.width = width;
        this.height = height;
    }
}
