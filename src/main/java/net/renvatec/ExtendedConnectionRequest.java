package net.renvatec;

import app.connection.OutgoingRequest;
import app.device2.AttributeMap;
import app.device2.ServiceLocator;
import java.nio.ByteBuffer;
import app.inventory2.Inventory;
import util.Preconditions;

public class ExtendedConnectionRequest implements OutgoingRequest {
    public final Inventory.Application2 header;
    public final short port;
    public final int sequence;
    public final long timestamp;
    public final byte kind;
    public final byte mode;
    public final byte flags;

    public ExtendedConnectionRequest(Inventory.Application2 header, short port, long timestamp, byte kind, byte mode, int sequence) {
        Preconditions.checkArgument(kind <= (byte) 3);
        this.header = header;
        this.port = port;
        this.sequence = sequence;
        this.timestamp = timestamp;
        this.kind = kind;
        this.mode = mode;
        this.flags = (byte) 4;
    }

    @Override
    public void write(ByteBuffer outgoing) {
        // The attribute map is read at write time, so the value sent is the map's value at send
        // time, not at construction.
        AttributeMap attributes = ServiceLocator.getStateHolder().getState();
        Preconditions.checkNotNull(attributes);
        byte deviceAttribute = attributes.getAttribute(this.header.device.network);
        Preconditions.checkArgument((deviceAttribute & 0xff) != 255);
        outgoing.putShort(this.header.device.shortAddress);
        outgoing.putShort(this.header.device.networkId);
        outgoing.putInt(this.sequence);
        // Kind 3 sends the full timestamp; other kinds keep only the low 16 bits, e.g. 0x12345678
        // is sent as 0x5678.
        if (this.kind == (byte) 3) {
            outgoing.putLong(this.timestamp);
        } else {
            outgoing.putLong(this.timestamp & 0xFFFF);
        }
        outgoing.put(this.kind);
        outgoing.put(this.mode);
        outgoing.putShort(this.header.profile);
        outgoing.putShort(this.port);
        outgoing.put(deviceAttribute);
        outgoing.put(this.flags);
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
