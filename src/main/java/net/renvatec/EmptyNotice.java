/*
 * Outgoing request with id 0x27 and flags 3 that has an empty body, so write leaves the buffer
 * untouched.
 */
package net.renvatec;

import app.connection.OutgoingRequest;
import java.nio.ByteBuffer;

public class EmptyNotice implements OutgoingRequest {
    @Override
    public int getId() {
        return 0x27;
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
