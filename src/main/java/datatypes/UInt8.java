/*
 * Unsigned 8-bit integer with type id 0x20, stored as a byte and printed as 0 to 255.
 */
package datatypes;

import java.nio.ByteBuffer;
import java.util.Locale;

public class UInt8 extends DataType {

    public final byte value;

    public UInt8(byte value) {
        this.value = value;
    }

    public static UInt8 read(ByteBuffer buf) {
        if (buf.remaining() != 1) {
            throw new DecodeException();
        }
        final byte val = buf.get();
        // The byte 0xff is read as null, so read yields values from 0 to 254.
        if ((val & 0xff) == 0xff) {
            return null;
        }
        return new UInt8(val);
    }

    @Override
    public void write(ByteBuffer buf) {
        buf.put(value);
    }

    public int getValue() {
        // The mask converts the stored byte to the range 0 to 255, so (byte) 0xc8 is returned as
        // 200.
        return 0xff & value;
    }

    @Override
    public byte getTypeId() {
        return 0x20;
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "%d [UInt8]", value & 0xff);
    }
}
