/*
 * Outgoing request with id 0x1a and no body. Unlike the other requests here, its flags byte is 1
 * rather than 3.
 */
package net.renvatec;

import app.connection.OutgoingRequest;
import java.nio.ByteBuffer;

public class SimpleMarker implements OutgoingRequest {
    @Override
    public int getId() {
        return 0x1a;
    }

    @Override
    public int getLength() {
        return 0;
    }

    @Override
    public byte getFlags() {
        return (byte) 1;
    }

    @Override
    public void write(ByteBuffer outgoing) {
    }
}
