/*
 * Two-component float vector with public mutable fields. The static helpers return new vectors and
 * leave their inputs unchanged, while set and copyFrom overwrite this instance in place.
 */
package color;

public class Vector2 {
    public float x, y;

    public Vector2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public static Vector2 add(Vector2 a, Vector2 b) {
        return new Vector2(a.x + b.x, a.y + b.y);
    }

    /**
     * Returns the z part of the 3D cross product: positive when b lies counter-clockwise from a,
     * and zero when the two are parallel. ColorMath uses its ratios for triangle coordinates.
     */
    public static float cross(Vector2 a, Vector2 b) {
        return a.x * b.y - a.y * b.x;
    }

    public static Vector2 scale(Vector2 v, float s) {
        return new Vector2(v.x * s, v.y * s);
    }

    /**
     * Complex multiplication, treating x as the real part and y as the imaginary part: (1, 2)·(3,
     * 4) gives (−5, 10).
     */
    public static Vector2 multiply(Vector2 v, Vector2 w) {
        return new Vector2(
                v.x * w.x - v.y * w.y,
                v.y * w.x + v.x * w.y);
    }

    public static Vector2 subtract(Vector2 a, Vector2 b) {
        return new Vector2(a.x - b.x, a.y - b.y);
    }

    public float length() {
        return (float) Math.sqrt(this.lengthSquared());
    }

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void copyFrom(Vector2 other) {
        this.x = other.x;
        this.y = other.y;
    }

    public Vector2 conjugate() {
        return new Vector2(x, -y);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof Vector2) {
            Vector2 other = (Vector2) obj;
            return other.x == this.x && other.y == this.y;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return ((Float) x).hashCode() ^ ((Float) y).hashCode();
    }

    public float lengthSquared() {
        return x * x + y * y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

}
