/*
 * Decodes a one-byte boolean reply, or reads a body whose size is a multiple of 12 as false; any
 * other size gives null.
 */
package net.renvatec;

import app.connection.PayloadDecoder;
import java.nio.ByteBuffer;

public class BoolPacket {
    public final boolean value;

    public BoolPacket(boolean value) {
        this.value = value;
    }

    public static final PayloadDecoder<BoolPacket> CODEC = new PayloadDecoder<BoolPacket>() {
        @Override
        public BoolPacket decode(ByteBuffer buffer, Object args) {
            return parse(buffer);
        }
    };

    public static BoolPacket parse(ByteBuffer buffer) {
        if (buffer.remaining() == 1) {
            // A zero byte yields true, and any other byte yields false.
            boolean value = buffer.get() == 0;
            return new BoolPacket(value);
        } else if (buffer.remaining() % 12 == 0) {
            return new BoolPacket(false);
        } else {
            return null;
        }
    }
}
