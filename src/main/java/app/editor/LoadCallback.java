/*
 * Receives a parsed Inventory with its load request's tag.
 */
package app.editor;

import app.inventory2.Inventory;

public interface LoadCallback {

    void onResult(Inventory stream, Object tag);
}
