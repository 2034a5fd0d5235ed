/*
 * Registers the on/off cluster command with id 2 and no payload, printed as OnOff.Toggle.
 */
package zigbee.command;

import java.nio.ByteBuffer;

public class ToggleCommand extends Command {
    public static CommandType type = new CommandType((short) 0x0006, (byte) 2) {
        @Override
        public Command create(ByteBuffer buffer) {
            return new ToggleCommand();
        }
    };

    @Override
    public byte getCommandId() {
        return 2;
    }

    @Override
    public String toString() {
        return "OnOff.Toggle";
    }
}
