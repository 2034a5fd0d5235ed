/*
 * Builds a 28-byte outgoing request (id 0x21) addressed to an application's device. During write
 * it looks up a per-network attribute from the shared state holder. It then writes the device
 * addressing, the sequence, the destination address and mode, the endpoint, profile, cluster and
 * that attribute. Because the lookup happens in write and not in the constructor, the state must
 * be present when the request is serialized.
 */
package net.renvatec;

import app.connection.OutgoingRequest;
import app.device2.AttributeMap;
import app.device2.ServiceLocator;
import java.nio.ByteBuffer;
import app.inventory2.Inventory;
import util.Preconditions;

public class ExtendedConnectionRequest implements OutgoingRequest {
    public final Inventory.Application2 application;
    public final short cluster;
    public final int sequence;
    public final long address;
    public final byte addressMode;
    public final byte endpoint;
    public final byte flags;

    public ExtendedConnectionRequest(Inventory.Application2 application, short cluster, long address, byte addressMode, byte endpoint, int sequence) {
        // Address modes above 3 are rejected here, and write treats only mode 3 specially.
        Preconditions.checkArgument(addressMode <= (byte) 3);
        this.application = application;
        this.cluster = cluster;
        this.sequence = sequence;
        this.address = address;
        this.addressMode = addressMode;
        this.endpoint = endpoint;
        this.flags = (byte) 4;
    }

    @Override
    public void write(ByteBuffer outgoing) {
        AttributeMap attributes = ServiceLocator.getStateHolder().getState();
        Preconditions.checkNotNull(attributes);
        byte deviceAttribute = attributes.getAttribute(this.application.device.network);
        // An attribute of 0xFF, read unsigned, aborts serialization before any byte is written, so
        // a failed check leaves the buffer unchanged.
        Preconditions.checkArgument((deviceAttribute & 0xff) != 255);
        outgoing.putShort(this.application.device.shortAddress);
        outgoing.putShort(this.application.device.networkId);
        outgoing.putInt(this.sequence);
        // Address mode 3 sends the full 64-bit address; other modes keep only the low 16 bits,
        // e.g. 0x12345678 is sent as 0x5678.
        if (this.addressMode == (byte) 3) {
            outgoing.putLong(this.address);
        } else {
            outgoing.putLong(this.address & 0xFFFF);
        }
        outgoing.put(this.addressMode);
        outgoing.put(this.endpoint);
        outgoing.putShort(this.application.profile);
        outgoing.putShort(this.cluster);
        outgoing.put(deviceAttribute);
        outgoing.put(this.flags);
        // Trailing constant bytes complete the body: 2+2+4+8+1+1+2+2+1+1+1+2+1 = 28, which is the
        // value getLength returns.
        outgoing.put((byte) 30);
        outgoing.putShort((short) -1);
        outgoing.put((byte) -1);
    }

    @Override
    public int getId() {
        return 0x21;
    }

    @Override
    public int getLength() {
        return 28;
    }

    @Override
    public byte getFlags() {
        return (byte) 3;
    }
}
