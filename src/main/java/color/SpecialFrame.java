/*
 * Frame with a mutable sequence number, zero code and flags, and a null payload.
 */
package color;

public class SpecialFrame extends Frame {
    public short sequence;

    protected SpecialFrame() {
        super((short) 0, (byte) 0, null);
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
