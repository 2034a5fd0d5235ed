/*
 * Declares one static native method that takes a byte array and returns one.
 */
package de.brileno.smarthome.cu;

public class U5 {

    public static native byte[] m1(byte[] data);
}
