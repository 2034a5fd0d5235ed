package net.renvatec;

import java.nio.ByteBuffer;
import app.inventory2.Inventory;

public class SequencedDataRequest extends ExtendedConnectionRequest {
    /**
     * This counter is shared by all instances. Each write sends the current value and then
     * increments it, wrapping from 127 to -128.
     */
    public static byte counter;
    public final byte sequence2;
    public final byte[] payload;

    public SequencedDataRequest(Inventory.Application2 header, short port, long timestamp, byte conflictId, byte length, int index, byte high, byte[] payload) {
        super(header, port, timestamp, conflictId, length, index);
        this.sequence2 = high;
        this.payload = payload;
    }

    @Override
    public int getLength() {
        // Three extra bytes carry marker 17, the counter and sequence2; a null payload adds
        // nothing.
        int result = super.getLength() + 3;
        return this.payload != null ? result + this.payload.length : result;
    }

    @Override
    public void write(ByteBuffer outgoing) {
        super.write(outgoing);
        outgoing.put((byte) 17);
        outgoing.put(counter);
        outgoing.put(this.sequence2);
        if (this.payload != null) {
            outgoing.put(this.payload);
        }
        counter++;
    }
}
