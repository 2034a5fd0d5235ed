/*
 * Signed 8-bit integer with type id 0x28, stored in one byte and printed as a signed number.
 */
package datatypes;

import java.nio.ByteBuffer;
import java.util.Locale;

public class Int8 extends DataType {

    public final byte value;

    public Int8(byte value) {
        this.value = value;
    }

    public static Int8 read(ByteBuffer buf) {
        if (buf.remaining() != 1) {
            throw new DecodeException();
        }
        final byte val = buf.get();
        // The byte 0x80 (-128) is read as null, so read only yields values from -127 to 127.
        if ((val & 0xff) == 0x80) {
            return null;
        }
        return new Int8(val);
    }

    @Override
    public void write(ByteBuffer buf) {
        buf.put(value);
    }

    public byte getValue() {
        return value;
    }

    @Override
    public byte getTypeId() {
        return 0x28;
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "%d [Int8]", value);
    }
}
