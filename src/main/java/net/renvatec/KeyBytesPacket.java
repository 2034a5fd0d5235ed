/*
 * Sends request 0x13 with the given bytes as its body. getLength reports the array length, so
 * write puts exactly that many bytes.
 */
package net.renvatec;

import app.connection.OutgoingRequest;
import java.nio.ByteBuffer;

/**
 * Request 0x13: the phone's device-description XML, answered by a ByteValue (0 = stored).
 */
public class KeyBytesPacket implements OutgoingRequest {
    /**
     * The array is stored, not copied, so changing it before sending changes the body.
     */
    public final byte[] data;

    public KeyBytesPacket(byte[] data) {
        this.data = data;
    }

    @Override
    public int getId() {
        return 0x13;
    }

    @Override
    public int getLength() {
        return data.length;
    }

    @Override
    public byte getFlags() {
        return 3;
    }

    @Override
    public void write(ByteBuffer buffer) {
        buffer.put(data);
    }
}
