package clusters;

/**
 * Attribute ids of the colour control cluster (0x0300).
 */
public class ColorControlAttributes {

    /** Primary1X, Primary2X, Primary3X. */
    public static final short[] PRIMARY_X = {0x0011, 0x0015, 0x0019};

    /** Primary1Y, Primary2Y, Primary3Y. */
    public static final short[] PRIMARY_Y = {0x0012, 0x0016, 0x001A};
}
