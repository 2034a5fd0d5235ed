/*
 * Groups a device, the DataListener to notify, a caller tag and a mutable kind byte.
 */
package app.editor;

import app.inventory2.Inventory;

public class PendingRequest {
  public final Inventory.Device header;

  public final DataListener listener;

  public final Object tag;

  public byte kind;

  public PendingRequest(Inventory.Device header, DataListener listener, Object tag) {
    this.header = header;
    this.listener = listener;
    this.tag = tag;
  }
}
