/*
 * Sends request 0x54: a zero int, then each list value as an int, in list order.
 */
package net.renvatec;

import app.connection.OutgoingRequest;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;

public class IntListPacket implements OutgoingRequest {
    public final LinkedList<Integer> values;

    public IntListPacket(LinkedList<Integer> values) {
        this.values = values;
    }

    public int getLength() {
        // Three values give 4 + 3 * 4 = 16 bytes; an empty list gives 4.
        return 4 + this.values.size() * 4;
    }

    public void write(ByteBuffer buffer) {
        // This leading zero word is the fixed 4 counted in getLength.
        buffer.putInt(0);
        Iterator iterator = this.values.iterator();

        while (iterator.hasNext()) {
            int value = ((Integer) iterator.next()).intValue();

            buffer.putInt(value);
        }

    }

    public int getId() {
        return 0x54;
    }

    public byte getFlags() {
        return 3;
    }
}
