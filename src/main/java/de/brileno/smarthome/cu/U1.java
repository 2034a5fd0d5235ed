/*
 * Declares four static native methods that take byte arrays and return nothing; their behaviour
 * comes from native code bound through JNI.
 */
package de.brileno.smarthome.cu;

public class U1 {

    public static native void m1(byte[] input, byte[] buffer);
    public static native void m2(byte[] buffer);
    public static native void m3(byte[] buffer);
    public static native void m4(byte[] buffer, int aStart, int aLen);
}
