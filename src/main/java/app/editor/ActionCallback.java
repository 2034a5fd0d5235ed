/*
 * Callback reporting an offered action's outcome as either success or failure.
 */
package app.editor;

public interface ActionCallback {

    void onSuccess();

    void onFailure();
}
