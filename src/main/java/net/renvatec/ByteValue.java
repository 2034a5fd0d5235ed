/*
 * Reads one byte from a buffer into an immutable holder; PARSER delegates to parse.
 */
package net.renvatec;

import app.connection.PayloadDecoder;
import java.nio.ByteBuffer;

public class ByteValue {
    public static final PayloadDecoder<ByteValue> PARSER = new PayloadDecoder<ByteValue>() {
        @Override
        public ByteValue decode(ByteBuffer b, Object context) {
            return ByteValue.parse(b);
        }
    };
    public final byte value;

    public ByteValue(byte value) {
        this.value = value;
    }

    public static ByteValue parse(ByteBuffer b) {
        // Null or empty input returns null instead of throwing, and only the first byte is
        // consumed.
        if (b == null || b.remaining() < 1) {
            return null;
        }
        return new ByteValue(b.get());
    }
}
