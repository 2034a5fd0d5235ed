/*
 * Decodes a leading long and keeps the rest of the same buffer as body.
 */
package net.renvatec;

import app.connection.PayloadDecoder;
import java.nio.ByteBuffer;

public class LongBufferPacket {
    public static PayloadDecoder<LongBufferPacket> CODEC = new PayloadDecoder<LongBufferPacket>() {
        @Override
        public LongBufferPacket decode(ByteBuffer buffer, Object args) {
            return parse(buffer);
        }
    };
    public long value;
    public ByteBuffer body;

    public LongBufferPacket(long value, ByteBuffer body) {
        this.value = value;
        this.body = body;
    }

    public static LongBufferPacket parse(ByteBuffer buffer) {
        if (buffer.remaining() < 8) return null;
        long value = buffer.getLong();
        // body is the caller's buffer object itself, positioned after the long, so reading through
        // either one moves both.
        return new LongBufferPacket(value, buffer);
    }
}
