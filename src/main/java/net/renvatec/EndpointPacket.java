/*
 * Sends request 0x32, naming a network by its PAN id and id, plus a kind byte.
 */
package net.renvatec;

import app.connection.OutgoingRequest;
import app.inventory2.Inventory.ZigbeeNetwork;
import java.nio.ByteBuffer;

public class EndpointPacket implements OutgoingRequest {
    public final ZigbeeNetwork endpoint;
    public final byte kind;

    public EndpointPacket(ZigbeeNetwork endpoint, byte kind) {
        this.endpoint = endpoint;
        this.kind = kind;
    }

    /**
     * Six bytes in all: two shorts, the kind, then a zero pad byte, matching getLength.
     */
    public void write(ByteBuffer buffer) {
        buffer.putShort(this.endpoint.panId);
        buffer.putShort(this.endpoint.id);
        buffer.put(this.kind);
        buffer.put((byte) 0);
    }

    public int getId() {
        return 0x32;
    }

    public int getLength() {
        return 6;
    }

    public byte getFlags() {
        return 3;
    }
}
