/*
 * Decodes a flag byte, and reads a second byte only when the flag is zero.
 */
package net.renvatec;

import app.connection.PayloadDecoder;
import java.nio.ByteBuffer;

public class OptionalBytes {
    public final byte first;
    public final byte second;

    public OptionalBytes(byte first) {
        this.first = first;
        // -1 marks the absent second byte.
        this.second = (byte) -1;
    }

    public OptionalBytes(byte first, byte second) {
        this.first = first;
        this.second = second;
    }

    public static final PayloadDecoder<OptionalBytes> CODEC = new PayloadDecoder<OptionalBytes>() {
        @Override
        public OptionalBytes decode(ByteBuffer buffer, Object args) {
            return parse(buffer);
        }
    };

    public static OptionalBytes parse(ByteBuffer buffer) {
        if (buffer.remaining() < 1) return null;
        byte first = buffer.get();
        // [4] gives (4, -1).
        if (first != 0) {
            return new OptionalBytes(first);
        }
        // Unlike BytePair, a zero flag with nothing after it gives null; [0, 7] gives (0, 7).
        if (buffer.remaining() < 1) return null;
        byte second = buffer.get();
        return new OptionalBytes(first, second);
    }


}
