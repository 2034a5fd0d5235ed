package protocol;

import app.connection.OutgoingRequest;
import java.nio.ByteBuffer;

/**
 * Removes a scene: i32 scene id. The reply is a ByteValue, 0 = done.
 */
public class RemoveSceneMessage implements OutgoingRequest {
    public final int sceneId;

    public RemoveSceneMessage(int sceneId) {
        this.sceneId = sceneId;
    }

    @Override
    public int getLength() {
        return 4;
    }

    @Override
    public void write(ByteBuffer buffer) {
        buffer.putInt(sceneId);
    }

    @Override
    public int getId() {
        return 0x4e;
    }

    @Override
    public byte getFlags() {
        return 3;
    }
}
