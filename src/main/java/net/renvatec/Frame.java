/*
 * Parses a type byte followed by key/length/value entries, and keeps only the value of key 1 as
 * payload.
 */
package net.renvatec;

import app.connection.PayloadDecoder;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class Frame {
    public static final PayloadDecoder<Frame> CODEC = new PayloadDecoder<Frame>() {
        public Frame decode(ByteBuffer buffer, Object args) {
            return Frame.parse(buffer);
        }
    };
    public final byte type;
    public byte[] payload;

    public Frame(byte type) {
        this.type = type;
    }

    public static Frame parse(ByteBuffer buffer) {
        if (buffer == null || buffer.remaining() < 1) return null;
        byte type = buffer.get();
        Frame msg = new Frame(type);
        // Each pass needs a full 3-byte header plus at least one more byte, so a final zero-length
        // entry with exactly 3 bytes left is not read.
        while (buffer.remaining() > 3) {
            byte key = buffer.get();
            int length = buffer.getShort() & 0xFFFF;
            // A length that runs past the end stops parsing and leaves the remaining bytes unread.
            if (buffer.remaining() < length) break;
            int oldPos = buffer.position();
            int oldLimit = buffer.limit();
            ((Buffer) buffer).limit(buffer.position() + length);
            msg.readPayload(key, buffer);
            ((Buffer) buffer).position(oldPos + length);
            ((Buffer) buffer).limit(oldLimit);
        }
        return msg;
    }

    public final void readPayload(byte key, ByteBuffer buffer) {
        // For example, type, 01, 00 02, AA, BB gives payload {AA, BB}; a later key-1 entry
        // replaces an earlier one.
        if (key == 1) {
            this.payload = new byte[buffer.remaining()];
            buffer.get(this.payload);
        }
    }
}
