/*
 * Decodes a status byte, optionally followed by a 4-byte int, and accepts only payloads of exactly
 * 1 or 5 bytes.
 */
package net.renvatec;

import app.connection.PayloadDecoder;
import java.nio.ByteBuffer;

public class ByteIntPair {
    public static final PayloadDecoder<ByteIntPair> PARSER = new PayloadDecoder<ByteIntPair>() {
        @Override
        public ByteIntPair decode(ByteBuffer b, Object context) {
            return ByteIntPair.parse(b);
        }
    };
    public final byte status;
    public final int value;

    public ByteIntPair(byte status, int value) {
        this.status = status;
        this.value = value;
    }

    public static ByteIntPair parse(ByteBuffer b) {
        // Any other length yields status -1 and value 0 without consuming bytes. Status 0 needs
        // exactly four more bytes, so a 1-byte status-0 payload returns null. A nonzero status
        // keeps value 0.
        if (b.remaining() == 1 || b.remaining() == 5) {
            int i = 0;
            byte status = b.get();
            if (status == (byte) 0 && b.remaining() != 4) {
                return null;
            }
            if (status == (byte) 0) {
                i = b.getInt();
            }
            return new ByteIntPair(status, i);
        }
        return new ByteIntPair((byte) -1, 0);
    }
}
