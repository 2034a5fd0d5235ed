/*
 * Describes request 0x12 to the connection layer: flags 3, a zero body length, and a write that
 * puts no bytes, matching that length.
 */
package net.renvatec;

import app.connection.OutgoingRequest;
import java.nio.ByteBuffer;

/**
 * Request 0x12 with no body: the current values of all attributes, answered by
 * BulkAttributesResponse.
 */
public class BulkAttributesRequest implements OutgoingRequest {
    @Override
    public int getId() {
        return 0x12;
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
    public void write(ByteBuffer buffer) {
    }
}
