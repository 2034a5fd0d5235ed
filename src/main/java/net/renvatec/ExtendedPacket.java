/*
 * A LongExtendedMessage with the leading boolean fixed to false; the other arguments pass through
 * unchanged.
 */
package net.renvatec;

public class ExtendedPacket extends LongExtendedMessage {
    public ExtendedPacket(short magic, int length, byte commandClass, long destinationLow, byte destinationHigh) {
        super(false, magic, length, commandClass, destinationLow, destinationHigh);
    }
}
