/*
 * Holds the two coordinate arrays exactly as given, with no copy and no length check.
 */
package crypto;

/**
 * An EC public key as two 32-byte coordinates (the native library's cu.PK; on the wire X || Y).
 */
public class PublicKey {

    public final byte[] x;
    public final byte[] y;

    public PublicKey(byte[] x, byte[] y) {
        this.x = x;
        this.y = y;
    }
}
