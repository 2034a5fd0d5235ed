/*
 * Exposes one static native routine that takes bytes and returns computed bytes.
 */
package de.brileno.smarthome.ice;

public class AESMMO {
    public static native byte[] calculate(byte[] data);
}
