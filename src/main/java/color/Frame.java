/*
 * Holds a frame code, a flag byte and a payload array in final fields; the array's contents can
 * still be changed.
 */
package color;

public class Frame {
    final public short code;
    final public byte flags;
    final public byte[] payload;

    public Frame(short code, byte flags, byte[] payload) {
        this.code = code;
        this.flags = flags;
        this.payload = payload;
    }

    public boolean isValid() {
        return false;
    }
}
