/*
 * Wraps the native key routines: one makes a private scalar, the other derives the matching public
 * point and returns it as a PublicKey of two coordinates.
 */
package crypto;

import de.brileno.smarthome.cu.PK;
import de.brileno.smarthome.cu.U3;

public class KeyGenerator {

    /** A new private scalar (32 bytes). */
    public static byte[] generate() {
        return U3.m1();
    }

    /** The public key of the private scalar seed. */
    public static PublicKey fromSeed(byte[] seed) {
        PK pk = U3.m2(seed);
        return new PublicKey(pk.mX, pk.mY);
    }
}
