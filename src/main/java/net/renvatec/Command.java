/*
 * Carries one cluster command addressed to an application's device and endpoint. The connection
 * layer reads getId, getLength and getFlags, then calls write, which lays out the header and
 * payload exactly as getSize counts them.
 */
package net.renvatec;

import app.connection.OutgoingRequest;
import app.inventory2.Inventory.Application2;
import java.nio.ByteBuffer;

/**
 * Request 0x15: a ZCL cluster command to one application endpoint. Body: i32 device id, u8
 * endpoint, u8 0, i16 cluster, u8 command id, then the command payload.
 */
public class Command implements OutgoingRequest {
    public final Application2 origin;
    public final short cluster;
    public final byte commandId;
    public final byte[] payload;

    public Command(Application2 origin, short cluster, byte commandId) {
        // An empty payload keeps the body at the bare 9-byte header.
        this(origin, cluster, commandId, new byte[0]);
    }

    public Command(Application2 origin, short cluster, byte commandId, byte[] payload) {
        this.origin = origin;
        this.cluster = cluster;
        this.commandId = commandId;
        this.payload = payload;
    }

    public int getSize() {
        // 9 = 4 device id + 1 endpoint + 1 zero + 2 cluster + 1 command id; a lift command with
        // its one percent byte is 10.
        return 9 + payload.length;
    }

    public void writeTo(ByteBuffer out) {
        out.putInt(origin.device.id);
        out.put(origin.endpoint);
        out.put((byte) 0);
        out.putShort(cluster);
        out.put(commandId);
        out.put(payload);
    }

    @Override
    public int getLength() {
        return getSize();
    }

    @Override
    public void write(ByteBuffer buffer) {
        writeTo(buffer);
    }

    @Override
    public int getId() {
        return 0x15;
    }

    @Override
    public byte getFlags() {
        return 3;
    }
}
