/*
 * Registers the on/off cluster command with id 1 and no payload, printed as OnOff.On.
 */
package zigbee.command;

import java.nio.ByteBuffer;

public class OnCommand extends Command {
    public static CommandType type = new CommandType((short) 0x0006, (byte) 1) {
        @Override
        public Command create(ByteBuffer buffer) {
            return new OnCommand();
        }
    };

    @Override
    public byte getCommandId() {
        return 1;
    }

    @Override
    public String toString() {
        return "OnOff.On";
    }
}
