/*
 * Allocates an array of len bytes and fills it through RandomProvider.getInstance().nextBytes; a
 * negative len throws NegativeArraySizeException.
 */
package de.brileno.smarthome.cu;

import random.RandomProvider;

public class U4 {

    public static byte[] m1(int len) {
        byte[] bytes = new byte[len];
        RandomProvider.getInstance().nextBytes(bytes);
        return bytes;
    }

}
