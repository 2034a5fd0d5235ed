/*
 * Parses a list of 12-byte device time records and applies each one to the matching device in the
 * current inventory, so parsing changes shared inventory state.
 */
package net.renvatec;

import app.device2.ServiceLocator;
import app.inventory2.Inventory;
import app.inventory2.Inventory.Device;
import app.connection.PayloadDecoder;
import app.util.Entry;
import java.nio.ByteBuffer;
import java.util.LinkedList;

public class RecordListPacket {
    public static PayloadDecoder<RecordListPacket> CODEC = new PayloadDecoder<RecordListPacket>() {
        public RecordListPacket decode(ByteBuffer buffer, Object args) {
            return RecordListPacket.parse(buffer);
        }
    };
    public final char channel;

    public RecordListPacket(char channel, LinkedList<Entry> entries) {
        this.channel = channel;
    }

    public static RecordListPacket parse(ByteBuffer buffer) {
        return parseRecords(buffer);
    }

    public static RecordListPacket parseRecords(ByteBuffer buffer) {
        // The body must be a 4-byte header plus whole records: 28 bytes gives two records, while 3
        // bytes gives -1 and so null.
        if ((buffer.remaining() - 4) % 12 != 0) return null;

        Inventory inventory = ServiceLocator.getInventoryManager().getCurrentInventory();

        // The channel is the low byte of the header int.
        char channel = (char) (buffer.getInt() & 0xFF);
        Entry entry = new Entry(0, 0, (byte) 0, (byte) 0);

        LinkedList<Entry> flagCount = new LinkedList<Entry>();
        while (buffer.remaining() / 12 > 0) {
            entry.id = buffer.getInt();
            entry.offsetValue = buffer.getInt();
            entry.flags = buffer.get();
            entry.flagsCheck = buffer.get();
            // Skips the last two bytes of the record.
            buffer.getShort();

            flagCount.add(entry);

            Device device = inventory.findDevice(entry.id);
            int index = inventory.devices.indexOf(device);
            // Records for devices not in the inventory are read and passed over; a matching device
            // gets the offset and both flag bytes copied and the 2 bit of its state set.
            if (device != null) {
                Inventory.TimeState timeState = device.timeState;
                timeState.offsetValue = entry.offsetValue;
                timeState.flags = entry.flags;
                timeState.flagsCheck = entry.flagsCheck;
                int state = timeState.state;
                timeState.state = (byte) (state | 2);
                inventory.devices.set(index, device);
            }
        }

        return new RecordListPacket(channel, flagCount);
    }
}
