/*
 * Unsigned 24-bit integer with type id 0x22, held in an int and stored as three bytes, low byte
 * first.
 */
package datatypes;

import java.nio.ByteBuffer;
import java.util.Locale;

public class UInt24 extends DataType {

    public final int value;

    public UInt24(int value) {
        this.value = value;
    }

    public static UInt24 read(ByteBuffer buf) {
        if (buf.remaining() != 3) {
            throw new DecodeException();
        }
        // The bytes 0x01 0x02 0x03 give 0x030201, which is 197121.
        final int val = buf.get() & 0xff | (buf.get() & 0xff) << 8 | (buf.get() & 0xff) << 16;
        // All three bytes set to 0xff is read as null, so read yields values from 0 to 0xfffffe.
        if ((val & 0xffffff) == 0xffffff) {
            return null;
        }
        return new UInt24(val);
    }

    @Override
    public void write(ByteBuffer buf) {
        // Only the low 24 bits are written, so any higher bits in value are dropped.
        buf.put((byte)(value & 0xff));
        buf.put((byte)((value & 0xff00) >> 8));
        buf.put((byte)((value & 0xff0000) >> 16));
    }

    public int getValue() {
        return value;
    }

    @Override
    public byte getTypeId() {
        return 0x22;
    }

    @Override
    public int size() {
        return 3;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "%d [UInt24]", value);
    }
}
