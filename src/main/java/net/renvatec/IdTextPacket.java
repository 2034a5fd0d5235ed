/*
 * Sends request 0x3c: an int id followed by the encoded text, with no length prefix or terminator.
 */
package net.renvatec;

import app.connection.OutgoingRequest;
import app.util.Utf8;
import java.nio.ByteBuffer;

public class IdTextPacket implements OutgoingRequest {
    public final int id;
    public final byte[] text;

    public IdTextPacket(int id, String text) {
        this.id = id;
        this.text = Utf8.encode(text);
    }

    public int getLength() {
        // Four bytes for the id plus the text bytes; "ab" in single-byte characters gives 6.
        return text.length + 4;
    }

    public void write(ByteBuffer buffer) {
        buffer.putInt(id);
        buffer.put(text);
    }

    @Override
    public int getId() {
        return 0x3c;
    }

    @Override
    public byte getFlags() {
        return 3;
    }
}
