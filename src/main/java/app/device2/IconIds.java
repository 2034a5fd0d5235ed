/*
 * Holds a fixed array of six int values in the public iconIds field.
 */
package app.device2;

public final class IconIds {
    public static final int[] iconIds = {
            2130969334,
            2130969335,
            2130969336,
            2130969339,
            2130969340,
            2130969342
    };
}
