/*
 * Builds the activity-query request from a list of device ids that is kept by reference, so
 * getLength and write both read the list's current size.
 */
package protocol;

import app.connection.OutgoingRequest;
import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * Asks the gateway to query the activity of the listed components (device ids; empty = all):
 * u16 count, then an i32 per id. The reply is a CharResponse, '\0' = started.
 */
public class IdListRequest implements OutgoingRequest {
    public final LinkedList<Integer> ids;

    public IdListRequest(LinkedList<Integer> ids) {
        this.ids = ids;
    }

    @Override
    public int getLength() {
        // A 2-byte count plus 4 per id: three ids give 14, and an empty list (all components)
        // gives 2.
        return 2 + ids.size() * 4;
    }

    @Override
    public void write(ByteBuffer buffer) {
        buffer.putShort((short) ids.size());
        for (int id : ids) {
            buffer.putInt(id);
        }
    }

    @Override
    public int getId() {
        return 0x58;
    }

    @Override
    public byte getFlags() {
        return 3;
    }
}
