/*
 * Signed 16-bit integer with type id 0x29. It is read and written in the buffer's own short order,
 * and toBytes sets that order to little-endian.
 */
package datatypes;

import java.nio.ByteBuffer;
import java.util.Locale;

public class Int16 extends DataType {

    public final short value;

    public Int16(short value) {
        this.value = value;
    }

    public static Int16 read(ByteBuffer buf) {
        if (buf.remaining() != 2) {
            throw new DecodeException();
        }
        final short val = buf.getShort();
        // The pattern 0x8000 (-32768) is read as null, so read only yields values from -32767 to
        // 32767.
        if ((val & 0xffff) == 0x8000) {
            return null;
        }
        return new Int16(val);
    }

    @Override
    public void write(ByteBuffer buf) {
        buf.putShort(value);
    }

    public short getValue() {
        return value;
    }

    @Override
    public byte getTypeId() {
        return 0x29;
    }

    @Override
    public int size() {
        return 2;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "%d [Int16]", value);
    }
}
