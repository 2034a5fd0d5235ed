/*
 * Decodes and encodes the scene command with id 5, whose three payload bytes are a two-byte group
 * id followed by a one-byte scene id. writeTo and getSize build on the base id byte, giving four
 * bytes in all.
 */
package zigbee.command;

import java.nio.ByteBuffer;
import java.util.Locale;

public class RecallSceneCommand extends Command {
    public static CommandType type = new CommandType((short) 0x0005, (byte)5, 3) {
        @Override
        public Command create(ByteBuffer buffer) {
            // The group id is read in the buffer's byte order, which is little-endian when this is
            // reached through InputAction.parse.
            short groupId = buffer.getShort();
            byte sceneId = buffer.get();
            return new RecallSceneCommand(groupId, sceneId);
        }
    };

    public final short groupId;

    public final byte sceneId;

    @Override
    public byte getCommandId() {
        return 5;
    }

    public RecallSceneCommand(short groupId, byte sceneId) {
        this.groupId = groupId;
        this.sceneId = sceneId;
    }

    @Override
    public void writeTo(ByteBuffer buffer) {
        super.writeTo(buffer);
        buffer.putShort(groupId);
        buffer.put(sceneId);
    }

    @Override
    public int getSize() {
        // One id byte plus the three payload bytes.
        return super.getSize() + 3;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "Scene.RecallScene (%04x, %d)", groupId, sceneId);
    }
}
