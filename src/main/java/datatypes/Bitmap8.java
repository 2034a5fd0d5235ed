/*
 * Wraps an 8-bit bit field as a DataType with type id 0x18. It reads and writes exactly one byte
 * and prints as eight binary digits.
 */
package datatypes;

import java.nio.ByteBuffer;

public class Bitmap8 extends DataType {

    public final byte value;

    public Bitmap8(byte value) {
        this.value = value;
    }

    public static Bitmap8 read(ByteBuffer buf) {
        // Exactly one byte must remain. No byte pattern is read as null here, so all 256 values
        // are kept.
        if (buf.remaining() != 1) {
            throw new DecodeException();
        }
        final byte res = buf.get();
        return new Bitmap8(res);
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
        return 0x18;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(8);
        // Only bits 7 down to 0 are tested, so the sign extension of a negative byte does not
        // reach the output; the byte 0x85 prints as 10000101.
        for (int i = 7; i>= 0; i--) {
            final boolean isOne = ((value & (1 << i)) != 0);
            sb.append(isOne ?  '1' : '0');
        }
        return String.format("%s [Bitmap]", sb.toString());
    }
}
