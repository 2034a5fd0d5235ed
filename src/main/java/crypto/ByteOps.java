/*
 * Thin static wrappers over the native cipher calls. One installs a key. The others encrypt or
 * decrypt byte arrays in place with the key installed last.
 */
package crypto;

import de.brileno.smarthome.cu.U1;

/**
 * The process-wide AES-128 session cipher of the native library (16-byte blocks, no padding).
 */
public class ByteOps {

    /**
     * Installs key[0..16) as the session key, then overwrites key with buffer (KeyDerivation
     * passes zeros, so the caller's copy of the key is wiped).
     */
    public static void overwrite(byte[] key, byte[] buffer) {
        U1.m1(key, buffer);
    }

    /** Encrypts the whole array in place; its length is a multiple of 16. */
    public static void encryptInPlace(byte[] array) {
        U1.m2(array);
    }

    /** Decrypts array[offset .. offset+length) in place; length is a multiple of 16. */
    public static void decryptInPlace(byte[] array, int offset, int length) {
        // For example, offset 4 and length 32 cover bytes 4 to 35, which is two blocks; the bytes
        // outside that range are not touched.
        U1.m4(array, offset, length);
    }
}
