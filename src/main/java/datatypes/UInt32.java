/*
 * Unsigned 32-bit integer with type id 0x23, held in a signed int and stored as four bytes, low
 * byte first.
 */
package datatypes;

import java.nio.ByteBuffer;
import java.util.Locale;

public class UInt32 extends DataType {

    public final int value;

    public UInt32(int value) {
        this.value = value;
    }

    public static UInt32 read(ByteBuffer buf) {
        if (buf.remaining() != 4) {
            throw new DecodeException();
        }
        // Shifting the fourth byte left by 24 can set the int's sign bit, so inputs from
        // 0x80000000 upward are held as negative ints.
        final int val = buf.get() & 0xff | (buf.get() & 0xff) << 8  | (buf.get() & 0xff) << 16 | (buf.get() & 0xff) << 24;
        // The mask is the int -1, so this test is simply val == -1, meaning all four bytes are
        // 0xff, which is read as null.
        if ((val & 0xffffffff) == 0xffffffff) {
            return null;
        }
        return new UInt32(val);
    }

    @Override
    public void write(ByteBuffer buf) {
        // Each mask isolates one byte before the shift, so 0x12345678 is written as 78 56 34 12.
        buf.put((byte)(value & 0xff));
        buf.put((byte)((value & 0xff00) >> 8));
        buf.put((byte)((value & 0xff0000) >> 16));
        buf.put((byte)((value & 0xff000000) >> 24));
    }

    @Override
    public byte getTypeId() {
        return 0x23;
    }

    @Override
    public int size() {
        return 4;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "%d [UInt32]", value);
    }
}
