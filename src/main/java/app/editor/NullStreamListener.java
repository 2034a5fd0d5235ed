/*
 * StreamListener that ignores all events, for callers wanting none.
 */
package app.editor;

import app.inventory2.Inventory;

public class NullStreamListener implements StreamListener {
    public void onReceived(long serial) {
    }

    public void onLoaded(Inventory stream) {
    }

    public void onAck(long serial) {
    }
}
