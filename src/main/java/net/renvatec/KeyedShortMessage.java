/*
 * Outgoing request with id 0x20 that writes a device's short address, network id and id, then the
 * application endpoint, a per-network attribute from the shared state holder and a short flags
 * value, 12 bytes in all. The attribute is read during write, so the state holder must have state
 * at that moment.
 */
package net.renvatec;

import app.connection.OutgoingRequest;
import app.device2.AttributeMap;
import app.device2.ServiceLocator;
import java.nio.ByteBuffer;
import app.inventory2.Inventory;
import util.Preconditions;

public class KeyedShortMessage implements OutgoingRequest {
    public final Inventory.Application2 header;
    public final short flags;

    public KeyedShortMessage(Inventory.Application2 header, short flags) {
        this.header = header;
        this.flags = flags;
    }

    @Override
    public void write(ByteBuffer outgoing) {
        AttributeMap attributes = ServiceLocator.getStateHolder().getState();
        Preconditions.checkNotNull(attributes);
        byte deviceAttribute = attributes.getAttribute(this.header.device.network);
        // A 0xFF attribute aborts with the buffer still untouched, since this check runs before
        // the first put.
        Preconditions.checkArgument((deviceAttribute & 0xff) != 255);
        outgoing.putShort(this.header.device.shortAddress);
        outgoing.putShort(this.header.device.networkId);
        outgoing.putInt(this.header.device.id);
        outgoing.put(this.header.endpoint);
        outgoing.put(deviceAttribute);
        outgoing.putShort(this.flags);
    }

    @Override
    public int getId() {
        return 0x20;
    }

    @Override
    public int getLength() {
        return 12;
    }

    @Override
    public byte getFlags() {
        return (byte) 3;
    }
}
