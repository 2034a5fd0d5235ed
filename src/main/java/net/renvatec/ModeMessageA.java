/*
 * Subclass of BasePacket whose getId returns 0x41; the constructor argument goes to the
 * superclass.
 */
package net.renvatec;

public class ModeMessageA extends BasePacket {
    public ModeMessageA(int id) {
        super(id);
    }

    @Override
    public int getId() {
        return 0x41;
    }
}
