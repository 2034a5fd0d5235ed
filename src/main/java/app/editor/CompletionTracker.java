/*
 * Tracks, for one editor session, whether an inventory stream was received and loaded, and decides
 * when waiting ends. onReceived records arrival; onLoaded stores the parsed Inventory, clears the
 * session's progressListener after the ownership check and calls tryComplete. tryComplete hides
 * the session UI and, if a stream was received, tells the session's sink whether it opened or
 * aborted. The ready and retained flags are read here but set from outside.
 */
package app.editor;

import app.inventory2.Inventory;
import util.Preconditions;

public class CompletionTracker implements StreamListener {
    public final EditorSession session;
    public final Object token;
    public boolean ready;
    public boolean received;
    public boolean loaded;
    public boolean retained;
    public Inventory stream;

    public CompletionTracker(EditorSession session, Object token) {
        this.session = session;
        this.token = token;
    }

    public void onLoaded(Inventory data) {
        Preconditions.checkOwner(session.progressListener, this);
        session.progressListener = null;
        stream = data;
        loaded = true;
        tryComplete();
    }

    public void onReceived(long serial) {
        received = true;
    }

    @Override
    public void onAck(long serial) {
    }

    public boolean tryComplete() {
        Preconditions.checkOwner(session.saveState, this);
        // Completion needs ready plus either loaded or nothing received; e.g. ready true, received
        // false ends at once and skips the sink.
        boolean forceCompletion = ready && !received;
        boolean normalCompletion = loaded && ready;
        if (!normalCompletion && !forceCompletion) {
            return false;
        }
        session.ui.hide();
        if (received) {
            if (retained) {
                session.sink.onOpened(stream, token);
            } else {
                session.sink.onAborted();
            }
        }
        return true;
    }
}
