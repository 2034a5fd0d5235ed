/*
 * Builds window covering commands for one application endpoint. Each factory only fixes the
 * command id on cluster 0x0102; the two moves to a position also add a one-byte percentage
 * payload.
 */
package net.renvatec;

import app.inventory2.Inventory.Application2;

/**
 * ZCL window covering commands (cluster 0x0102), sent as a Command.
 */
public class BlindsCommands {

    private static final short CLUSTER = 0x0102;

    /** Up / Open. */
    public static Command primaryCommand(Application2 origin) {
        return new Command(origin, CLUSTER, (byte) 0x00);
    }

    /** Down / Close. */
    public static Command secondaryCommand(Application2 origin) {
        return new Command(origin, CLUSTER, (byte) 0x01);
    }

    /**
     * Command id 0x02 with no payload, so the body is the bare 9-byte header.
     */
    public static Command stopCommand(Application2 origin) {
        return new Command(origin, CLUSTER, (byte) 0x02);
    }

    /** Go to lift percentage. */
    public static Command liftTo(Application2 origin, byte percent) {
        // The percent byte is sent as given; nothing here limits its range.
        return new Command(origin, CLUSTER, (byte) 0x05, new byte[] {percent});
    }

    /** Go to tilt percentage. */
    public static Command tiltTo(Application2 origin, byte percent) {
        return new Command(origin, CLUSTER, (byte) 0x08, new byte[] {percent});
    }
}
