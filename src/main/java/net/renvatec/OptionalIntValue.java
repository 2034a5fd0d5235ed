/*
 * Decodes a kind byte with an optional int. All of the decoding logic lives inside PARSER rather
 * than in a static parse method.
 */
package net.renvatec;

import app.connection.PayloadDecoder;
import java.nio.ByteBuffer;

public class OptionalIntValue {
    public static PayloadDecoder<OptionalIntValue> PARSER = new PayloadDecoder<OptionalIntValue>() {
        @Override
        public OptionalIntValue decode(ByteBuffer b, Object context) {
            // Only 1- or 5-byte payloads are read; any other size gives kind -1 and consumes
            // nothing. Kind 0 reads the int when four bytes follow and otherwise keeps 0, so a
            // single 0x00 byte gives kind 0 and value 0.
            if (b.remaining() == 1 || b.remaining() == 5) {
                byte kind = b.get();
                if (kind == (byte) 0) {
                    int i = 0;
                    if (b.remaining() == 4) {
                        i = b.getInt();
                    }
                    return new OptionalIntValue(kind, i);
                }
                return new OptionalIntValue(kind);
            }
            return new OptionalIntValue((byte) -1);
        }
    };
    public final byte kind;
    public final int value;

    public OptionalIntValue(byte kind) {
        this.kind = kind;
        this.value = 0;
    }

    public OptionalIntValue(byte kind, int value) {
        this.kind = kind;
        this.value = value;
    }
}
