/*
 * Alias that turns an install code into its link key.
 */
package crypto;

public class KeyCodec {

    /** Install code bytes to their link key, as Hashing.hash. */
    public static byte[] decode(byte[] code) {
        return Hashing.hash(code);
    }
}
