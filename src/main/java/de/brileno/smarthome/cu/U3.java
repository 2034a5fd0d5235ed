/*
 * Declares two static native methods, one returning bytes and one returning a PK.
 */
package de.brileno.smarthome.cu;

public class U3 {

    public static native byte[] m1();

    public static native PK m2(byte[] buffer);
}
