/*
 * Registers a command with id 1 and no payload on cluster 0x0102, built through IdCommand.
 */
package zigbee.command;

import java.nio.ByteBuffer;

public class IdCommandOne extends Command.IdCommand {
    public static CommandType type = new CommandType((short) 0x0102, (byte) 1) {
        @Override
        public Command create(ByteBuffer buffer) {
            return new IdCommandOne();
        }
    };

    public IdCommandOne() {
        super((byte) 1);
    }
}
