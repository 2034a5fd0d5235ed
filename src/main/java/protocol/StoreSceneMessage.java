package protocol;

import app.connection.OutgoingRequest;
import java.nio.ByteBuffer;

/**
 * Stores the current values of the scene's members as the scene: i32 scene id. The reply is a ByteValue, 0 = done.
 */
public class StoreSceneMessage implements OutgoingRequest {
    public final int sceneId;

    public StoreSceneMessage(int sceneId) {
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
        return 0x43;
    }

    @Override
    public byte getFlags() {
        return 3;
    }
}
