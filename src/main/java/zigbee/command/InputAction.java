/*
 * Holds one input transition entry: an input index packed with option bits, a flags byte, a target
 * endpoint, a cluster and the command to send. parseList reads a list that starts with type tag
 * 0x41 and a little-endian count, then cuts each length-prefixed entry into its own slice for
 * parse. parse reads the header and hands the rest to Command.parse. write emits the same entry
 * layout, with its length byte first.
 */
package zigbee.command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import util.Preconditions;

public class InputAction {
    /**
     * Low four bits are the input index and high four bits are the options.
     */
    public byte packed;
    public byte flags;
    public byte endpoint;
    public short cluster;
    public Command command;

    public InputAction(byte index, byte options, byte flags, byte endpoint, short cluster, Command command) {
        // The index must fit in the low nibble and the options in the high nibble. For example,
        // index 3 with options 0x20 packs to 0x23.
        Preconditions.checkEquals(0, index & ~0x0F);
        Preconditions.checkEquals(0, options & 0x0F);
        this.packed = (byte) (index | options);
        this.flags = flags;
        this.endpoint = endpoint;
        this.cluster = cluster;

        this.command = command;
    }

    public InputAction(byte packed, byte flags, byte endpoint, short cluster, Command command) {
        this.packed = packed;
        this.flags = flags;
        this.endpoint = endpoint;
        this.cluster = cluster;
        this.command = command;
    }

    public byte getIndex() {
        return (byte) (packed & 0x0F);
    }

    public byte getOptions() {
        return (byte) (packed & 0xF0);
    }

    public static InputAction parse(ByteBuffer buffer) {
        // The byte order is set here because the slices from parseList start out big-endian.
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        byte packed = buffer.get();
        byte flags = buffer.get();
        byte endpoint = buffer.get();
        short cluster = buffer.getShort();

        // The command id and payload take up the rest of the slice, so Command.parse's length
        // check sees only this entry's bytes.
        Command command = Command.parse(buffer, cluster);

        return new InputAction(packed, flags, endpoint, cluster, command);
    }

    public static List<InputAction> parseList(ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        byte dataType = buffer.get();
        if (dataType != 0x41) {
            throw new IllegalArgumentException(String.format("Invalid data type (%02x)", dataType));
        }

        short numInputs = buffer.getShort();

        List<InputAction> inputActions = new ArrayList<>(numInputs);

        for (int i = 0; i < numInputs; i++) {
            // The entry length is masked to 0..255 because Java bytes are signed.
            int size = ((int) buffer.get())&0xFF;
            int oldPosition = buffer.position();
            // The slice starts at the entry's first byte, so its limit equals size.
            ByteBuffer slice = buffer.slice();
            slice.limit(slice.position() + size);
            inputActions.add(InputAction.parse(slice));
            // Skips exactly the declared length, whatever parse actually consumed.
            buffer.position(oldPosition + size);
        }

        if (buffer.remaining() != 0) {
            throw new IllegalArgumentException("junk left at the end of the buffer");
        }

        return inputActions;
    }

    public void write(ByteBuffer buffer) {
        // The length byte covers the five header bytes (packed, flags, endpoint, two-byte cluster)
        // plus the command. An OnCommand gives 5 + 1 = 6.
        buffer.put((byte) (5 + command.getSize())); // length
        buffer.put(packed);
        buffer.put(flags);
        buffer.put(endpoint);
        // The cluster is written in the caller's byte order; serialize sets little-endian so that
        // it matches parse.
        buffer.putShort(cluster);
        command.writeTo(buffer);
    }

    public int getSize() {
        // The extra 1 counts the length byte itself, so an OnCommand entry takes 7 bytes in all.
        return 1 + 5 + command.getSize();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.ENGLISH, "InputAction (#%d, ", getIndex()));
        if (getOptions() != 0) {
            sb.append(String.format("options %02x, ", getOptions()));
        }
        sb.append(String.format(Locale.ENGLISH, "cluster %04x, endpoint %d, %s)", cluster, endpoint, command));
        return sb.toString();
    }
}
