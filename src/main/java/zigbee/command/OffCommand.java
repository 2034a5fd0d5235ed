/*
 * Registers the on/off cluster command with id 0 and no payload, printed as OnOff.Off.
 */
package zigbee.command;

import java.nio.ByteBuffer;

public class OffCommand extends Command {
    public static CommandType type = new CommandType((short) 0x0006, (byte) 0) {
        @Override
        public Command create(ByteBuffer buffer) {
            return new OffCommand();
        }
    };

    @Override
    public byte getCommandId() {
        return 0;
    }

    @Override
    public String toString() {
        return "OnOff.Off";
    }
}
