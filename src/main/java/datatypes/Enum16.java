/*
 * Enumeration value of 16 bits with type id 0x31. It is always stored as two bytes, low byte
 * first, whatever the buffer's order, and it prints as an unsigned number.
 */
package datatypes;

import java.nio.ByteBuffer;
import java.util.Locale;

public class Enum16 extends DataType {

    public final short value;

    public Enum16(short value) {
        this.value = value;
    }

    public static Enum16 read(ByteBuffer buf) {
        if (buf.remaining() != 2) {
            throw new DecodeException();
        }
        // The value is built by hand from the low byte and then the high byte, so the bytes 0x34
        // 0x12 give 0x1234.
        short val = (short)(buf.get() & 0xff);
        val |= (short)((buf.get() & 0xff) << 8);
        // The all-ones value 0xffff is read as null.
        if ((val & 0xffff) == 0xffff) {
            return null;
        }
        return new Enum16(val);
    }

    @Override
    public void write(ByteBuffer buf) {
        buf.put((byte)(value & 0xff));
        buf.put((byte)((value & 0xff00) >> 8));
    }

    @Override
    public int size() {
        return 2;
    }

    public short getValue() {
        return value;
    }

    @Override
    public byte getTypeId() {
        return 0x31;
    }

    @Override
    public String toString() {
        // Masking prints the range 0 to 65535 instead of negative numbers, so 0xfffe prints 65534.
        return String.format(Locale.ENGLISH, "%d [Enum16]", value & 0xffff);
    }
}
