/*
 * Passes the private scalar and the peer's coordinates straight to U2.m1 and returns its result
 * unchanged.
 */
package app.crypto;

import de.brileno.smarthome.cu.U2;

public class KdfHelper {

    /**
     * ECDH on the native side: own private scalar secret with the peer's point (x, y); returns the
     * 32-byte shared secret.
     */
    public static byte[] derive(byte[] secret, byte[] x, byte[] y) {
        return U2.m1(secret, x, y);
    }
}
