/*
 * Boolean DataType with type id 0x10, stored in one byte where 0 means false and 1 means true.
 */
package datatypes;

import java.nio.ByteBuffer;

public class Bool extends DataType {

    public final boolean value;

    public Bool(boolean value) {
        this.value = value;
    }

    public static Bool read(ByteBuffer buf) {
        if (buf.remaining() != 1) {
            throw new DecodeException();
        }
        byte val = buf.get();
        // The byte 0xff is read as null rather than as a Bool, so callers of read and of
        // DataType.decode must handle a null result.
        if ((val & 0xff) == 0xff) {
            return null;
        }
        if (val == 0) {
            return new Bool(false);
        } else if (val == 1) {
            return new Bool(true);
        } else {
            // Any other byte, such as 2, is rejected.
            throw new DecodeException();
        }
    }

    @Override
    public void write(ByteBuffer buf) {
        // Only 0 or 1 is written, never 0xff, so the null case cannot be produced by this class.
        buf.put((byte)(value ? 1 : 0));
    }

    @Override
    public int size() {
        return 1;
    }

    public boolean getValue() {
        return value;
    }

    @Override
    public byte getTypeId() {
        return 0x10;
    }

    @Override
    public String toString() {
        return String.format("%s [Bool]", value ? "true": "false");
    }
}
