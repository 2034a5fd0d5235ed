/*
 * Holds two arrays of attribute resource ids and named index constants for each. Code that reads
 * styled attributes with these arrays can then look up each value by position.
 */
package app.res;

public final class AttrIds
{
    // Indices into CONTAINER_ATTRS
    public static final int CONTAINER_FIRST_INDEX = 0;
    public static final int CONTAINER_SECOND_INDEX = 1;
    // Indices into LAYOUT_ATTRS
    public static final int LAYOUT_FIRST_INDEX = 0;
    public static final int LAYOUT_SECOND_INDEX = 1;
    public static final int LAYOUT_THIRD_INDEX = 2;
    public static final int LAYOUT_FOURTH_INDEX = 3;
    public static final int LAYOUT_FIFTH_INDEX = 4;
    public static final int LAYOUT_SIXTH_INDEX = 5;
    public static final int LAYOUT_SEVENTH_INDEX = 6;
    /**
     * Each INDEX constant above names a position here, so reordering or inserting entries means
     * updating them.
     */
    public static final int[] CONTAINER_ATTRS = new int[] {
        2130969086,
        2130969445
    };
    public static final int[] LAYOUT_ATTRS = new int[] {
        16842931,
        2130969096,
        2130969097,
        2130969098,
        2130969150,
        2130969161,
        2130969162
    };
}
