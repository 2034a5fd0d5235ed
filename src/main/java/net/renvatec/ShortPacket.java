/*
 * A ShortExtendedMessage with the leading boolean fixed to false.
 */
package net.renvatec;

public class ShortPacket extends ShortExtendedMessage {
    public ShortPacket(short magic, int length, byte commandClass, short destination) {
        super(false, magic, length, commandClass, destination);
    }

}
