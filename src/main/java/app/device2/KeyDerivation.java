/*
 * Turns a secret, a salt and some data into a 16-byte key: KdfHelper's output goes through
 * SHA-256, and the first half of the 32-byte digest is kept. wipeKey hands the key to
 * ByteOps.overwrite along with a 16-byte zero array.
 */
package app.device2;

import crypto.ByteOps;
import app.crypto.KdfHelper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class KeyDerivation {
    public static byte[] deriveKey(byte[] secret, byte[] salt, byte[] data) {
        final byte[] derivedData = KdfHelper.derive(secret, salt, data);

        MessageDigest hash;

        try {
            hash = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exc) {
            throw new RuntimeException("SHA-256 not available", exc);
        }

        hash.reset();
        final byte[] digest = hash.digest(derivedData);

        final byte[] key = new byte[16];
        System.arraycopy(digest, 0, key, 0, 16);

        return key;
    }

    public static void wipeKey(byte[] key) {
        final byte[] zeros = new byte[16];
        ByteOps.overwrite(key, zeros);
    }
}
