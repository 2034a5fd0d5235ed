/*
 * Outgoing request with id 0x34 and flags 3 that has no payload. Its length is 0 and write adds
 * nothing.
 */
package net.renvatec;

import app.connection.OutgoingRequest;
import java.nio.ByteBuffer;

public class EmptyRequest2 implements OutgoingRequest {
    @Override
    public int getId() {
        return 0x34;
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
