/*
 * Decodes a kind byte and, only when kind is 0, a following 8-byte long. PARSER wraps parse for
 * the connection layer.
 */
package net.renvatec;

import app.connection.PayloadDecoder;
import java.nio.ByteBuffer;

public class ByteLongValue {
    public static PayloadDecoder<ByteLongValue> PARSER = new PayloadDecoder<ByteLongValue>() {
        @Override
        public ByteLongValue decode(ByteBuffer b, Object context) {
            return ByteLongValue.parse(b);
        }
    };
    public final byte kind;
    public final long value;

    public ByteLongValue(byte kind, long value) {
        this.kind = kind;
        this.value = value;
    }

    public static ByteLongValue parse(ByteBuffer b) {
        if (b.remaining() < 1) {
            return null;
        }
        byte kind = b.get();
        // Kind 0 with fewer than 8 bytes left returns null. Nonzero kinds get value 0 and leave
        // any remaining bytes unread.
        if (kind == (byte) 0) {
            if (b.remaining() < 8) {
                return null;
            }
            return new ByteLongValue(kind, b.getLong());
        }
        return new ByteLongValue(kind, 0);
    }
}
