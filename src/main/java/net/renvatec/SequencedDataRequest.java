/*
 * Extends the connection request by appending a marker byte, a counter shared by every instance, a
 * command id and an optional payload after the base 28 bytes.
 */
package net.renvatec;

import java.nio.ByteBuffer;
import app.inventory2.Inventory;

public class SequencedDataRequest extends ExtendedConnectionRequest {
    public static byte counter;
    public final byte commandId;
    public final byte[] payload;

    public SequencedDataRequest(Inventory.Application2 application, short cluster, long address, byte addressMode, byte endpoint, int sequence, byte commandId, byte[] payload) {
        super(application, cluster, address, addressMode, endpoint, sequence);
        this.commandId = commandId;
        this.payload = payload;
    }

    @Override
    public int getLength() {
        // Three extra bytes carry marker 17, the counter and commandId; a null payload adds
        // nothing.
        int result = super.getLength() + 3;
        return this.payload != null ? result + this.payload.length : result;
    }

    @Override
    public void write(ByteBuffer outgoing) {
        super.write(outgoing);
        outgoing.put((byte) 17);
        outgoing.put(counter);
        outgoing.put(this.commandId);
        if (this.payload != null) {
            outgoing.put(this.payload);
        }
        // The counter increments after each write, so writing the same object twice sends
        // different counter bytes. Being a byte, it wraps from 127 to -128.
        counter++;
    }
}
