/*
 * Holds two integer constants, each assigned once when the class initializes.
 */
package app.resources;

public final class ResourceIds {
    public static final int ID_ENTRY_0002;
    public static final int ID_ENTRY_0017;

    static {
        ID_ENTRY_0002 = 0x7f0a0002;
        ID_ENTRY_0017 = 0x7f0a0017;
    }
}
