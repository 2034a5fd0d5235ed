/*
 * Store-scene request: like RemoveSceneMessage, an IntRequest carrying the scene id, differing
 * only in its message id.
 */
package protocol;

import net.renvatec.IntRequest;

/**
 * Stores the current values of the scene's members as the scene: i32 scene id. The reply is a ByteValue, 0 = done.
 */
public class StoreSceneMessage extends IntRequest {
    public StoreSceneMessage(int sceneId) {
        super(sceneId);
    }

    @Override
    public int getId() {
        return 0x43;
    }
}
