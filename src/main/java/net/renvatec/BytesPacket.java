/*
 * Sends a fixed 16-byte block as request 25.
 */
package net.renvatec;

import app.connection.OutgoingRequest;
import java.nio.ByteBuffer;
import util.Preconditions;

public class BytesPacket implements OutgoingRequest {
    public byte[] data;

    public BytesPacket(byte[] data) {
        // Checked against 16 so that getLength matches what write puts; the clone keeps later
        // edits by the caller out of the packet.
        Preconditions.checkLength(16, data.length);
        this.data = data.clone();
    }

    public void write(ByteBuffer buffer) {
        buffer.put(this.data);
    }

    public int getId() {
        return 25;
    }

    public int getLength() {
        return 16;
    }

    public byte getFlags() {
        return 3;
    }
}
