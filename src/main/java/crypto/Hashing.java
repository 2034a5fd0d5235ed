/*
 * Delegates to the AES-MMO routine; the input length is not checked here.
 */
package crypto;

import de.brileno.smarthome.ice.AESMMO;

public class Hashing {

    /** The ZigBee AES-MMO hash of an install code (its CRC included): the 16-byte link key. */
    public static byte[] hash(byte[] data) {
        return AESMMO.calculate(data);
    }
}
