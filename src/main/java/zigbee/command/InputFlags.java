/*
 * Decodes a list of per-input flag bytes into extended and inverted booleans. The list starts with
 * type tag 0x08 and a little-endian count, followed by one byte per input, and any trailing bytes
 * are rejected.
 */
package zigbee.command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class InputFlags {
    public boolean extended;
    public boolean inverted;

    public static InputFlags fromByte(byte b) {
        // Only bit 7 can survive the ~0x7F mask, so a flag byte of 0xC0 gives extended and
        // inverted both true.
        boolean extended = (b & ~0x7F) != 0;
        boolean inverted = (b & 0x40) != 0;
        return new InputFlags(extended, inverted);
    }

    public InputFlags(boolean extended, boolean inverted) {
        this.extended = extended;
        this.inverted = inverted;
    }

    public static List<InputFlags> parseList(ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        byte dataType = buffer.get();
        if (dataType != 0x08) {
            throw new IllegalArgumentException(String.format("Invalid data type (%02x)", dataType));
        }

        short numInputs = buffer.getShort();

        List<InputFlags> flags = new ArrayList<>(numInputs);

        for (int i = 0; i < numInputs; i++) {
            flags.add(InputFlags.fromByte(buffer.get()));
        }

        if (buffer.remaining() != 0) {
            throw new IllegalArgumentException("junk left at the end of the buffer");
        }

        return flags;
    }
}
