/*
 * Describes request 0x17 to the connection layer: flags 3, zero body length, and a write that adds
 * nothing.
 */
package net.renvatec;

import app.connection.OutgoingRequest;
import java.nio.ByteBuffer;

/**
 * Request 0x17 with no body: the zigbee networks this app is a group member of, answered by
 * GroupsResponse.
 */
public class RequestGroups implements OutgoingRequest {
    @Override
    public int getId() {
        return 0x17;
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
