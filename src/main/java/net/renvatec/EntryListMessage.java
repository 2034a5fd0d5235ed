/*
 * Outgoing request with id 0x3b that serializes a sequence number followed by one fixed 8-byte
 * record per endpoint key. A subclass reuses this layout under another id.
 */
package net.renvatec;

import app.connection.OutgoingRequest;
import java.nio.ByteBuffer;
import java.util.List;
import app.inventory2.Inventory;

public class EntryListMessage implements OutgoingRequest {
    public int sequenceNumber;
    public List<Inventory.EndpointKey> entries;

    public EntryListMessage(int sequenceNumber, List<Inventory.EndpointKey> entries) {
        this.sequenceNumber = sequenceNumber;
        this.entries = entries;
    }

    @Override
    public int getLength() {
        // Four bytes for the sequence number plus 8 per entry, e.g. 3 entries give 28. This must
        // match the per-entry layout in write.
        return this.entries.size() * 8 + 4;
    }

    @Override
    public void write(ByteBuffer outgoing) {
        outgoing.putInt(this.sequenceNumber);
        for (Inventory.EndpointKey key : this.entries) {
            outgoing.putInt(key.networkId);
            outgoing.put(key.endpoint);
            // Three zero bytes pad each entry so it fills the 8 bytes counted by getLength.
            outgoing.put((byte) 0);
            outgoing.put((byte) 0);
            outgoing.put((byte) 0);
        }
    }

    @Override
    public int getId() {
        return 0x3b;
    }

    @Override
    public byte getFlags() {
        return (byte) 3;
    }
}
