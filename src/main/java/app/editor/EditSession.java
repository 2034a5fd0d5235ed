/*
 * Drives a lock request through to applying the edit result. With autoSave, shutdown sends
 * LockRequest.create and loadListener handles the reply: null cancels, acquired sets saving and
 * closes, otherwise the lock owner is offered a SessionCallback whose outcome goes to onResult.
 * onResult resends with the returned lock id or cancels. Both markDone and cancel set finished and
 * go through commitOrComplete, which sends an EmptyRequest first when saving and then calls
 * complete. complete passes !failed to applyChanges and hides the host indicator.
 */
package app.editor;

import app.connection.RequestProcessor;
import app.device2.ServiceLocator;
import events.Notifier;
import net.renvatec.ByteValue;
import net.renvatec.EmptyRequest;
import net.renvatec.LockRequest;
import net.renvatec.LockResponse;
import util.Preconditions;

/**
 * Controls an editing session, while lock is loading or applying remote changes
 */
public abstract class EditSession {

    public final RequestProcessor dispatcher;
    public final boolean autoSave;
    public final Notifier.ProgressIndicator host;
    /**
     * Set only after the lock is acquired; makes commitOrComplete send an EmptyRequest before
     * complete runs.
     */
    public boolean saving;
    /**
     * True only while an offerSession callback is outstanding; onResult checks it.
     */
    public boolean busy;
    public boolean finished;
    public boolean failed;

    public EditSession(Notifier.ProgressIndicator progress, boolean autoSave) {
        dispatcher = ServiceLocator.getMainDispatcher();
        this.host = progress;
        this.autoSave = autoSave;
    }

    public abstract boolean offerSession(ActionCallback callback, String token);

    public abstract void onClosed();

    public abstract void applyChanges(boolean retained);

    /**
     * Shows progress. With autoSave, asks for the lock without a request id; otherwise closes
     * straight away.
     */
    public void shutdown() {
        if (host != null)
            host.start();
        if (autoSave) {
            sendSession(false, 0);
        } else {
            onClosed();
        }
    }

    public final void onResult(boolean retained, int requestId) {
        // A result without a prior offer fails here; clearing busy first lets a resend offer
        // again.
        Preconditions.checkState(busy);
        busy = false;
        if (retained) {
            sendSession(true, requestId);
        } else {
            cancel();
        }
    }

    public final void commitOrComplete() {
        // Example: lock acquired, then markDone sends EmptyRequest and saveListener calls
        // complete; without the lock, complete runs at once.
        if (saving) {
            EmptyRequest request = new EmptyRequest();
            dispatcher.sendTyped(request, null, ByteValue.PARSER, saveListener);
        } else {
            complete();
        }
    }

    public final void complete() {
        // Reached only after markDone or cancel set finished.
        Preconditions.checkState(finished);
        applyChanges(!failed);
        if (host != null)
            host.hide();
    }

    public void markDone() {
        finished = true;
        commitOrComplete();
    }

    public void cancel() {
        finished = true;
        failed = true;
        commitOrComplete();
    }

    public final RequestProcessor.CompletionCallback<LockResponse> loadListener
            = new RequestProcessor.CompletionCallback<LockResponse>() {
        public void onComplete(RequestProcessor.RequestStatus status, int requestCode, Object tag,
                               LockResponse response) {
            if (response == null) {
                cancel();
                return;
            } else if (response.acquired) {
                saving = true;
                onClosed();
            } else {
                busy = true;
                // The owner string is the token; if the offer is refused, busy is reset so cancel
                // runs in a clean state.
                boolean sent = offerSession(new SessionCallback(response.lockId), response.owner);
                if (!sent) {
                    busy = false;
                    cancel();
                }
            }
        }
    };
    public RequestProcessor.CompletionCallback<ByteValue> saveListener
            = new RequestProcessor.CompletionCallback<ByteValue>() {
        public void onComplete(RequestProcessor.RequestStatus status, int requestCode,
                               Object tag, ByteValue response) {
            // Completes whatever the status or response, so a failed save still applies the
            // result.
            complete();
        }
    };

    public final void sendSession(boolean modified, int requestId) {
        // A retry carries the lock id from the earlier response; the first request carries none.
        LockRequest request = modified
                ? LockRequest.forId(requestId)
                : LockRequest.create();
        dispatcher.sendTyped(request, null, LockResponse.PARSER, loadListener);
    }

    public class SessionCallback implements ActionCallback {
        public final int requestId;

        public SessionCallback(int requestId) {
            this.requestId = requestId;
        }

        public void onSuccess() {
            onResult(true, requestId);
        }

        public void onFailure() {
            onResult(false, requestId);
        }
    }
}
