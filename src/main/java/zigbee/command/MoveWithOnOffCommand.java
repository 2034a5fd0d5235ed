/*
 * Decodes and encodes the level control command with id 5, whose two payload bytes are a move mode
 * and a level. Mode 0 maps to Up and 1 to Down; any other mode fails parsing. writeTo emits the id
 * and both bytes itself, which keeps getSize at 3.
 */
package zigbee.command;

import java.nio.ByteBuffer;
import java.util.Locale;

public class MoveWithOnOffCommand extends Command {
    /**
     * Payload length 2: the mode byte followed by the level byte.
     */
    public static CommandType type = new CommandType((short) 0x0008, (byte)5, 2) {
        @Override
        public Command create(ByteBuffer buffer) {
            byte mode = buffer.get();
            byte level = buffer.get();
            if (mode != 0 && mode != 1) {
                throw new RuntimeException("Parse error: illegal move mode");
            }
            MoveDirection direction = mode == 0 ? MoveDirection.Up : MoveDirection.Down;
            return new MoveWithOnOffCommand(direction, level);
        }
    };

    @Override
    public byte getCommandId() {
        return 5;
    }

    public MoveWithOnOffCommand(MoveDirection direction, byte level) {
        this.direction = direction;
        this.level = level;
    }

    public MoveDirection direction;
    public byte level;

    @Override
    public void writeTo(ByteBuffer buffer) {
        // Writes the id directly instead of calling super, so it must stay equal to getCommandId.
        buffer.put((byte) 5);
        buffer.put((byte) (direction == MoveDirection.Up ? 0 : 1));
        buffer.put(level);
    }

    @Override
    public int getSize() {
        return 3;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "LevelControl.MoveWithOnOff(%s, %d)", direction, level);
    }
}
