/*
 * Builds the create-scene request. The name is encoded once in the constructor, getLength counts
 * the fixed fields plus those bytes, and write puts them out in the same order.
 */
package protocol;

import app.connection.OutgoingRequest;
import app.util.Utf8;
import java.nio.ByteBuffer;

/**
 * Creates a scene for a group: i32 group id, i16 transition, UTF-8 name (no length prefix). The
 * reply is a ByteIntPair: status, and the new scene's id when the status is 0.
 */
public class CreateSceneMessage implements OutgoingRequest {
    public final int groupId;
    public final short transition;
    public final byte[] name;

    public CreateSceneMessage(int groupId, short transition, String name) {
        this.groupId = groupId;
        this.transition = transition;
        this.name = Utf8.encode(name);
    }

    @Override
    public int getLength() {
        // 4 bytes of group id plus 2 of transition: a 7-byte name gives 13. The name has no length
        // prefix, so this count is the only thing that bounds it.
        return 6 + name.length;
    }

    @Override
    public void write(ByteBuffer buffer) {
        buffer.putInt(groupId);
        buffer.putShort(transition);
        buffer.put(name);
    }

    @Override
    public int getId() {
        return 0x40;
    }

    @Override
    public byte getFlags() {
        return 3;
    }
}
