/*
 * Enumeration value of 8 bits with type id 0x30, stored in one byte, where 0xff marks no value.
 */
package datatypes;

import java.nio.ByteBuffer;
import java.util.Locale;

public class Enum8 extends DataType {

    public final byte value;

    public Enum8(byte value) {
        this.value = value;
    }

    public static Enum8 read(ByteBuffer buf) {
        if (buf.remaining() != 1) {
            throw new DecodeException();
        }
        byte val = buf.get();
        // Only 0xff gives null; the other 255 byte values are wrapped.
        if ((val & 0xff) == 0xff) {
            return null;
        }
        return new Enum8(val);
    }

    @Override
    public void write(ByteBuffer buf) {
        buf.put(value);
    }

    @Override
    public int size() {
        return 1;
    }

    public byte getValue() {
        return value;
    }

    @Override
    public byte getTypeId() {
        return 0x30;
    }

    @Override
    public String toString() {
        // Masking makes bytes above 0x7f print as 128 to 254 instead of as negative numbers.
        return String.format(Locale.ENGLISH, "%d [Enum8]", value & 0xff);
    }
}
