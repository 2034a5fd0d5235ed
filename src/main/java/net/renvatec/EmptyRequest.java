/*
 * Describes request 0x4c to the connection layer: flags 3, a zero-length body, and a write that
 * adds nothing.
 */
package net.renvatec;

import app.connection.OutgoingRequest;
import java.nio.ByteBuffer;

/**
 * Releases the gateway's edit lock (0x4c); empty body, answered with a ByteValue.
 */
public class EmptyRequest implements OutgoingRequest {
    @Override
    public int getId() {
        return 0x4c;
    }

    @Override
    public int getLength() {
        return 0;
    }

    @Override
    public byte getFlags() {
        return 3;
    }

    @Override
    public void write(ByteBuffer outgoing) {
    }
}
