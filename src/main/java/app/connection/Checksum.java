/*
 * Builds the lookup table once at class load and runs a byte-at-a-time, table-driven CRC over a
 * range of a ByteBuffer. compute and crc32 both start from seed 0.
 */
package app.connection;

import java.nio.ByteBuffer;

/**
 * CRC-32 of the frames (the zlib / java.util.zip.CRC32 one: reflected polynomial 0xEDB88320,
 * initial value and final XOR 0xFFFFFFFF). Reads by absolute index; the buffer's position is not
 * moved.
 */
public class Checksum {

    /** CRC-32 of any data followed by its own CRC (little-endian): the check value. */
    static final int RESIDUE = 0x2144DF1C;

    private static final int[] TABLE = new int[256];

    static {
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            }
            TABLE[n] = c;
        }
    }

    public static int compute(ByteBuffer buffer, int offset, int length) {
        return crcWithSeed(buffer, offset, length, 0);
    }

    public static int crc32(ByteBuffer buffer, int offset, int length) {
        return crcWithSeed(buffer, offset, length, 0);
    }

    /**
     * Continues a finished CRC value over more bytes, as zlib's crc32(seed, data, length).
     */
    public static int crcWithSeed(ByteBuffer buffer, int offset, int length, int seed) {
        // Seed 0 starts the register at 0xFFFFFFFF. For example, crc32 over the ASCII bytes
        // "123456789" gives 0xCBF43926.
        int c = ~seed;
        for (int i = offset; i < offset + length; i++) {
            // get returns a signed byte; the & 0xff keeps only its low eight bits, so the index
            // stays within 0..255.
            c = TABLE[(c ^ buffer.get(i)) & 0xff] ^ (c >>> 8);
        }
        // Length 0 returns the seed unchanged. Feeding a result back in as the seed continues it:
        // crcWithSeed(b, 4, 6, crc32(b, 0, 4)) equals crc32(b, 0, 10).
        return ~c;
    }

    public static boolean isValid(int crc) {
        // Pass the CRC over the frame with its trailing CRC included, not over the payload alone.
        return crc == RESIDUE;
    }
}
