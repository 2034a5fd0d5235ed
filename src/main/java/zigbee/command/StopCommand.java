/*
 * Maps level control command ids 7 and 3, both without a payload, to the same stop command.
 * Whichever id was parsed, the command is written back with id 7.
 */
package zigbee.command;

import java.nio.ByteBuffer;

public class StopCommand extends Command {
    public static CommandType stopType = new CommandType((short) 0x0008, (byte)7) {
        @Override
        public Command create(ByteBuffer buffer) {
            return new StopCommand();
        }
    };
    // command id 3 is parsed as a stop as well
    public static CommandType altStopType = new CommandType((short) 0x0008, (byte)3) {
        @Override
        public Command create(ByteBuffer buffer) {
            return new StopCommand();
        }
    };

    /**
     * Fixed at 7, so a stop parsed from id 3 does not keep its original id when serialized.
     */
    @Override
    public byte getCommandId() {
        return 7;
    }

    @Override
    public String toString() {
        return "LevelControl.Stop";
    }
}
