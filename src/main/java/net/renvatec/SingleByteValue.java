/*
 * Reads one byte into an immutable holder. PARSER delegates to parse, which returns null on an
 * empty buffer and otherwise consumes exactly that byte.
 */
package net.renvatec;

import app.connection.PayloadDecoder;
import java.nio.ByteBuffer;

public class SingleByteValue {
    public static PayloadDecoder<SingleByteValue> PARSER = new PayloadDecoder<SingleByteValue>() {
        @Override
        public SingleByteValue decode(ByteBuffer b, Object context) {
            return SingleByteValue.parse(b);
        }
    };
    public final byte value;

    public SingleByteValue(byte value) {
        this.value = value;
    }

    public static SingleByteValue parse(ByteBuffer b) {
        if (b.remaining() < 1) {
            return null;
        }
        return new SingleByteValue(b.get());
    }
}
