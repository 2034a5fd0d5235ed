/*
 * Opens an editor session through the EditorBackend and turns its events into updates for a
 * SessionOwner. On onEdit, a stream the subclass accepts starts an upload and sets pending; any
 * other stream starts a fetch instead. onOpened or onAborted then ends pending and notifies the
 * owner with the opened and modified flags. Lock offers go to the owner through a wrapper that
 * sets modified when the offer fails.
 */
package app.editor;

import app.device2.ServiceLocator;
import app.inventory2.Inventory;
import util.Preconditions;

public abstract class SessionController {
    public SessionOwner owner;
    public EditorSession session;
    public boolean pending;
    public boolean opened;
    public boolean modified;

    public SessionController(SessionOwner owner) {
        this.owner = owner;
    }

    public void open() {
        EditorBackend backend = ServiceLocator.getEditorBackend();
        // Stores the session that onEdit later drives; onCancelled clears it.
        session = backend.beginEditing(listener);
    }

    public abstract boolean accepts(Inventory stream);

    public final void notifyOwner() {
        owner.onSessionUpdate(this, opened, modified);
    }

    public final EditorListener listener = new EditorListener() {
        public boolean tryOffer(ActionCallback callback, String token) {
            ActionCallback wrapper = new ActionCallback() {
                public void onSuccess() {
                    callback.onSuccess();
                }

                public void onFailure() {
                    // A failed offer marks the controller modified before passing the failure on.
                    modified = true;
                    callback.onFailure();
                }
            };
            return owner.offer(wrapper, token);
        }

        public void onOpened(Inventory snapshot, Object tag) {
            // Requires an earlier onEdit that accepted the stream; otherwise the state check
            // fails.
            Preconditions.checkState(pending);
            opened = true;
            pending = false;
            notifyOwner();
        }

        public void onChanged(Inventory stream, boolean retained) {
        }

        public void onReady(Inventory stream) {
        }

        public void onFinished(boolean completed, Inventory stream, Object tag) {
        }

        public void onError(Object tag) {
        }

        public void onData(byte[] data, String name) {
        }

        public void onEdit(EditorSession session, Inventory stream, Object tag) {
            if (accepts(stream)) {
                // request update
                pending = true;
                SessionController.this.session.uploadChanges(null);
            } else {
                SessionController.this.session.startFetch(null);
            }
        }

        public void onAborted() {
            // Like onOpened, valid only while an upload is pending.
            Preconditions.checkState(pending);
            pending = false;
            notifyOwner();
        }

        public void onCancelled() {
            session = null;
            // While an upload is pending, the notification is left to onOpened or onAborted.
            if (pending)
                return;
            notifyOwner();
        }
    };

    public interface SessionOwner {

        boolean offer(ActionCallback callback, String token);

        void onSessionUpdate(SessionController controller, boolean opened, boolean modified);
    }
}
