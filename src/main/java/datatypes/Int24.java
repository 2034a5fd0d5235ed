/*
 * Signed 24-bit integer with type id 0x2a, held in an int and stored as three bytes, low byte
 * first.
 */
package datatypes;

import java.nio.ByteBuffer;
import java.util.Locale;

public class Int24 extends DataType {

    public final int value;

    public Int24(int value) {
        this.value = value;
    }

    public static Int24 read(ByteBuffer buf) {
        if (buf.remaining() != 3) {
            throw new DecodeException();
        }
        // This produces the unsigned range 0 to 0xffffff before sign handling; the bytes 0x01 0x02
        // 0x03 give 0x030201.
        int val = buf.get() & 0xff | (buf.get() & 0xff) << 8 | (buf.get() & 0xff) << 16;
        // The pattern 0x800000 is read as null, so the comparison below never sees a value equal
        // to mask.
        if ((val & 0xffffff) == 0x800000) {
            return null;
        }
        // sign extend
        final int mask = 1 << 23;
        // Any value above 0x800000 has bit 23 set and is moved down by 2^24. For example, 0xfffffe
        // becomes -2, while 0x7fffff stays 8388607.
        val = val > mask  ? val - (1 << 24) : val;

        return new Int24(val);
    }

    @Override
    public void write(ByteBuffer buf) {
        // Only the low three bytes are written; -2 is written as fe ff ff, which keeps the sign in
        // bit 23.
        buf.put((byte)(value & 0xff));
        buf.put((byte)((value & 0xff00) >> 8));
        buf.put((byte)((value & 0xff0000) >> 16));
    }

    public int getValue() {
        return value;
    }

    @Override
    public byte getTypeId() {
        return 0x2a;
    }

    @Override
    public int size() {
        return 3;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "%d [Int24]", value);
    }
}
