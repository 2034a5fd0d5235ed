/*
 * Sends request 0x46 with the given bytes as the whole body.
 */
package net.renvatec;

import app.connection.OutgoingRequest;
import java.nio.ByteBuffer;

public class RawPacket implements OutgoingRequest {
    public final byte[] data;

    public RawPacket(byte[] data) {
        // The array is kept, not copied, so later edits change what is sent.
        this.data = data;
    }

    public int getLength() {
        return this.data.length;
    }

    public void write(ByteBuffer buffer) {
        buffer.put(data);
    }

    public int getId() {
        return 0x46;
    }

    public byte getFlags() {
        return 3;
    }
}
