/*
 * A Command with code 6 whose byte argument create fixes at 2.
 */
package net.renvatec;

import app.inventory2.Inventory.Application2;

public class SimplePacket extends Command {
    public SimplePacket(Application2 origin, byte dataSize) {
        super(origin, (short) 6, dataSize);
    }

    public static SimplePacket create(Application2 origin) {
        byte dataSize = (byte) 2;
        return new SimplePacket(origin, dataSize);
    }
}
