/*
 * Reads an 8-byte long from a buffer and returns null when fewer than 8 bytes remain.
 */
package net.renvatec;

import java.nio.ByteBuffer;

public class LongValue {
    public static int ID = 17;
    public long timestamp;

    public LongValue(long timestamp) {
        this.timestamp = timestamp;
    }

    public static LongValue parse(ByteBuffer buffer) {
        if (buffer.remaining() < 8) {
            return null;
        }
        return new LongValue(buffer.getLong());
    }
}
