/*
 * Receives an editor session's lifecycle events with the parsed Inventory and caller token;
 * tryOffer answers lock offers, returning whether one was taken.
 */
package app.editor;

import app.inventory2.Inventory;

public interface EditorListener {

    void onOpened(Inventory stream, Object token);

    void onChanged(Inventory stream, boolean retained);

    void onReady(Inventory stream);

    void onFinished(boolean success, Inventory stream, Object token);

    void onError(Object token);

    void onData(byte[] data, String name);

    void onEdit(EditorSession session, Inventory stream, Object token);

    void onAborted();

    void onCancelled();

    boolean tryOffer(ActionCallback callback, String token);
}
