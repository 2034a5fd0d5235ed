/*
 * Decodes one int through CODEC; fewer than four bytes gives null, and any bytes after the int
 * remain unread.
 */
package net.renvatec;

import app.connection.PayloadDecoder;
import java.nio.ByteBuffer;

public class IntValue {
    public static PayloadDecoder<IntValue> CODEC = new PayloadDecoder<IntValue>() {
        @Override
        public IntValue decode(ByteBuffer buffer, Object args) {
            return parse(buffer);
        }
    };
    public final int value;

    public IntValue(int value) {
        this.value = value;
    }

    public static IntValue parse(ByteBuffer buffer) {
        if (buffer.remaining() < 4) return null;
        int value = buffer.getInt();
        return new IntValue(value);
    }
}
