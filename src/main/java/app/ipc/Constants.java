/*
 * Holds VERSION, which its static initializer fixes at 2.
 */
package app.ipc;

public final class Constants {
    public static final int VERSION;

    static {
        VERSION = 2;
    }
}
