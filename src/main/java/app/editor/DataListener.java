/*
 * Receives one device's result, with a lock flag, id byte and session, or a failure notice.
 */
package app.editor;

import app.inventory2.Inventory;

public interface DataListener {
  void onMessage(Inventory.Device device, boolean locked, byte id, Object session);

  void onFailure(Inventory.Device device, Object session);
}
