/*
 * Subclass of BasePacket whose getId returns 0x42; the constructor argument goes to the
 * superclass.
 */
package net.renvatec;

public class ModeMessageB extends BasePacket {
    public ModeMessageB(int id) {
        super(id);
    }

    @Override
    public int getId() {
        return 0x42;
    }
}
