/*
 * Registers a command with id 0 and no payload on cluster 0x0102, built through IdCommand.
 */
package zigbee.command;

import java.nio.ByteBuffer;

public class IdCommandZero extends Command.IdCommand {
    public static CommandType type = new CommandType((short) 0x0102, (byte) 0) {
        @Override
        public Command create(ByteBuffer buffer) {
            return new IdCommandZero();
        }
    };

    public IdCommandZero() {
        super((byte) 0);
    }
}
