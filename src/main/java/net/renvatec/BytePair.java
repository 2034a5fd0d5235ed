/*
 * Decodes one flag byte, and reads a second byte only when the first is zero.
 */
package net.renvatec;

import app.connection.PayloadDecoder;
import java.nio.ByteBuffer;

public class BytePair {
    public static final PayloadDecoder<BytePair> CODEC = new PayloadDecoder<BytePair>() {
        @Override
        public BytePair decode(ByteBuffer buffer, Object args) {
            return BytePair.parse(buffer);
        }
    };
    public final byte first;
    public final byte second;

    public BytePair(byte first, byte second) {
        this.first = first;
        this.second = second;
    }

    public static BytePair parse(ByteBuffer buffer) {
        // Null or empty input gives null.
        if (buffer == null || buffer.remaining() < 1) return null;
        final byte first = buffer.get();
        byte second = (byte) 0;
        // [0, 5] gives (0, 5); [3, 5] gives (3, 0) and leaves the 5 unread; [0] alone gives (0,
        // 0).
        if (first == 0 && buffer.remaining() > 0) {
            second = buffer.get();
        }
        return new BytePair(first, second);
    }
}
