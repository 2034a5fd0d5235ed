/*
 * Registers a command with id 2 and no payload on cluster 0x0102, built through IdCommand.
 */
package zigbee.command;

import java.nio.ByteBuffer;

public class IdCommandTwo extends Command.IdCommand {
    public static CommandType type = new CommandType((short) 0x0102, (byte) 2) {
        @Override
        public Command create(ByteBuffer buffer) {
            return new IdCommandTwo();
        }
    };

    public IdCommandTwo() {
        super((byte) 2);
    }
}
