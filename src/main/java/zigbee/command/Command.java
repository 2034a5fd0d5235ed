/*
 * Parses and serializes the commands carried inside input actions. parse reads a command id byte,
 * takes the first entry in the types table whose cluster and id both match, checks the bytes left
 * against that entry's payload length, and passes the buffer to its create method. Subclasses
 * report their id through getCommandId. Those with a payload override writeTo and getSize
 * together, because callers size their buffers from getSize before writing.
 */
package zigbee.command;

import java.nio.ByteBuffer;

public abstract class Command {
    /**
     * Entries are checked in array order and the first match wins, so a second entry with the same
     * cluster and id would never be reached.
     */
    public static final CommandType[] types = {
            RecallSceneCommand.type,
            OffCommand.type,
            OnCommand.type,
            ToggleCommand.type,
            MoveWithOnOffCommand.type,
            StopCommand.stopType,
            StopCommand.altStopType,
            IdCommandZero.type,
            IdCommandOne.type,
            IdCommandTwo.type,
    };

    public static Command parse(ByteBuffer buffer, short clusterId) {
        byte commandId = buffer.get();
        int remaining = buffer.remaining();
        for (Command.CommandType type : types) {
            if (clusterId == type.cluster && commandId == type.commandId) {
                // A payload length of -1 accepts any number of remaining bytes. Any other length
                // must equal the bytes left after the id exactly; for example, a length-2 type
                // needs exactly 2.
                if (type.payloadLength == -1) {
                    return type.create(buffer);
                } else if (type.payloadLength == remaining) {
                    return type.create(buffer);
                } else {
                    throw new RuntimeException(String.format(
                            "Cannot instantiate" +
                                    "command: invalid payload length (%d vs %s)",
                            type.payloadLength, remaining));
                }
            }
        }

        throw new RuntimeException(String.format(
                "Cannot instantiate command (cluster %04x, command %02x): no match",
                clusterId, commandId));
    }

    public abstract byte getCommandId();

    public void writeTo(ByteBuffer buffer) {
        buffer.put(this.getCommandId());
    }

    /**
     * One byte for the command id, the whole encoding of a command without a payload.
     */
    public int getSize() {
        return 1;
    }

    static public abstract class CommandType {
        public final short cluster;
        public final byte commandId;
        public final int payloadLength;

        public CommandType(short cluster, byte commandId) {
            this.cluster = cluster;
            this.commandId = commandId;
            this.payloadLength = 0;
        }

        public CommandType(short cluster, byte commandId, int payloadLength) {
            this.cluster = cluster;
            this.commandId = commandId;
            this.payloadLength = payloadLength;
        }

        public abstract Command create(ByteBuffer buffer);
    }

    /**
     * Lets a command's id be fixed at construction rather than by an override of getCommandId.
     */
    public static abstract class IdCommand extends Command {
        public final byte commandId;

        @Override
        public byte getCommandId() {
            return commandId;
        }

        public IdCommand(byte commandId) {
            this.commandId = commandId;
        }
    }
}
