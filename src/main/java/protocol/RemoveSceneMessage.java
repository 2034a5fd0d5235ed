/*
 * Remove-scene request: the scene id goes to IntRequest, and only the message id is set here.
 */
package protocol;

import net.renvatec.IntRequest;

/**
 * Removes a scene: i32 scene id. The reply is a ByteValue, 0 = done.
 */
public class RemoveSceneMessage extends IntRequest {
    public RemoveSceneMessage(int sceneId) {
        super(sceneId);
    }

    @Override
    public int getId() {
        return 0x4e;
    }
}
