/*
 * Outgoing request with id 71, flags 3 and no body: getLength returns 0 and write puts nothing
 * into the buffer.
 */
package net.renvatec;

import app.connection.OutgoingRequest;
import java.nio.ByteBuffer;

public class EmptyAck implements OutgoingRequest {
    @Override
    public int getId() {
        return 71;
    }

    @Override
    public int getLength() {
        return 0;
    }

    @Override
    public byte getFlags() {
        return 0x3;
    }

    @Override
    public void write(ByteBuffer outgoing) {
    }
}
