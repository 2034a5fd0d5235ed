/*
 * Builds the rename request with the name encoded once in the constructor, so getLength and write
 * both work from the same bytes.
 */
package protocol;

import app.connection.OutgoingRequest;
import app.util.Utf8;
import java.nio.ByteBuffer;

/**
 * Renames a scene: i32 scene id, UTF-8 name (no length prefix). The reply is a ByteValue, 0 = done.
 */
public class RenameSceneMessage implements OutgoingRequest {
    public final int sceneId;
    public final byte[] name;

    public RenameSceneMessage(int sceneId, String name) {
        this.sceneId = sceneId;
        this.name = Utf8.encode(name);
    }

    @Override
    public int getLength() {
        // 4 bytes of scene id plus the name: "Dinner" encodes to 6 bytes, so 10. With no length
        // prefix, this count is what bounds the name.
        return 4 + name.length;
    }

    @Override
    public void write(ByteBuffer buffer) {
        buffer.putInt(sceneId);
        buffer.put(name);
    }

    @Override
    public int getId() {
        return 0x4d;
    }

    @Override
    public byte getFlags() {
        return 3;
    }
}
