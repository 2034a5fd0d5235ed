/*
 * Two static tests on a covering-type byte. Type 8 passes both tests. Any value not listed,
 * negative ones included, passes neither.
 */
package app.util;

/**
 * What a window covering can move, from its WindowCoveringType attribute (0x0102/0x0000).
 */
public class BlindsFlags {

    /** Rollershade (0-5), tilt blind lift and tilt (8), projector screen (9). */
    public static boolean supportsLift(byte type) {
        return (type >= 0 && type <= 5) || type == 8 || type == 9;
    }

    /** Tilt blind tilt only (6), tilt blind lift (7), tilt blind lift and tilt (8). */
    public static boolean supportsTilt(byte type) {
        return type == 6 || type == 7 || type == 8;
    }
}
