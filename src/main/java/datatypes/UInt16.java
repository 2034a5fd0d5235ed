/*
 * Unsigned 16-bit integer with type id 0x21, held in a short and stored in the buffer's short
 * order.
 */
package datatypes;

import java.nio.ByteBuffer;
import java.util.Locale;

public class UInt16 extends DataType {

    public final short value;

    public UInt16(int value) {
        // Only the low 16 bits are kept, so 65535 is stored as -1 and 70000 is stored as 4464.
        this.value = (short)value;
    }

    public static UInt16 read(ByteBuffer buf) {
        if (buf.remaining() != 2) {
            throw new DecodeException();
        }
        // Masking gives the range 0 to 65535; the value 0xffff is read as null.
        final int val = buf.getShort() & 0xffff;
        if (val == 0xffff) {
            return null;
        }
        return new UInt16(val);
    }

    @Override
    public void write(ByteBuffer buf) {
        buf.putShort(value);
    }

    public int getValue() {
        // Masking restores the unsigned value, so a stored -1 is returned as 65535.
        return value & 0xffff;
    }

    @Override
    public byte getTypeId() {
        return 0x21;
    }

    @Override
    public int size() {
        return 2;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "%d [UInt16]", value & 0xffff);
    }
}
