/*
 * Notified as an inventory stream is received, parsed, or acknowledged.
 */
package app.editor;

import app.inventory2.Inventory;

public interface StreamListener {

    void onReceived(long serial);

    void onLoaded(Inventory stream);

    void onAck(long serial);
}
