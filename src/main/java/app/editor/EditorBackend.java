/*
 * Fans connection, inventory and blob events out to every open editor session and runs one device
 * sync at a time. The constructor registers eventListener, storageListener and fileListener, and
 * creates a progress indicator that startEditing shares with each new session. Each fan-out
 * iterates a copy of sessions, so onSessionChanged may remove a session during the loop without a
 * ConcurrentModificationException. requestSync shows the indicator and sends an IntFlagPacket with
 * a timeout; syncListener clears syncing, hides the indicator and reports to the request's
 * DataListener.
 */
package app.editor;

import app.connection.RequestProcessor;
import app.device2.ServiceLocator;
import app.inventory2.Inventory;
import app.inventory2.InventoryManager;
import logging.Log2;
import app.network.ConnectionManager;
import app.util.ByteBufferInputStream;
import app.util.StatusMessage;
import events.Notifier;
import net.renvatec.BytePair;
import net.renvatec.IntFlagPacket;
import net.renvatec.NamedBlob;
import util.Preconditions;

import com.slv.smarthome.R;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

public class EditorBackend implements EditorSession.SessionListener {
    public final Notifier.ProgressIndicator queue;
    public final RequestProcessor dispatcher;
    public final Set<EditorSession> sessions;
    /**
     * Set before a sync is sent and cleared in syncListener; a second requestSync before the reply
     * fails the state check.
     */
    public boolean syncing;

    public EditorBackend(
            RequestProcessor dispatcher,
            ConnectionManager connectionManager,
            InventoryManager inventoryManager) {
        sessions = new HashSet<>();
        this.dispatcher = dispatcher;
        dispatcher.registerTypedListener(NamedBlob.SIZED_CODEC, eventListener);
        connectionManager.addStateListener(storageListener);
        inventoryManager.addInventoryListener(fileListener);
        queue = ServiceLocator.getNotifier().createIndicator(10);
        queue.showProgress();
    }

    public final ConnectionManager.ConnectionStateListener2 storageListener
            = new ConnectionManager.ConnectionStateListener2() {
        public void onLoggedOn(ConnectionManager connectionManager) {
        }

        public void onIdle(ConnectionManager connectionManager) {
        }

        public void onConnectFailed(ConnectionManager connectionManager) {
        }

        // Only a lost connection acts: every open session is unlocked.
        public void onConnectionLost(ConnectionManager connectionManager) {
            notifySessions();
        }
    };

    public final InventoryManager.InventoryListener fileListener
            = new InventoryManager.InventoryListener() {

        public void onInventoryReceived(InventoryManager manager, long serial, InputStream data) {
            Set<EditorSession> sessionSnapshot = new HashSet<>(sessions);
            // data must be a ByteBufferInputStream, else the cast throws on the first session.
            for (EditorSession session : sessionSnapshot) {
                // Each session parses on its own task, so each reads its own stream over the buffer.
                session.startStream(serial, new ByteBufferInputStream((ByteBufferInputStream) data));
            }
        }

        public void onInventoryChanged(InventoryManager manager, long serial) {
            Set<EditorSession> sessionSnapshot = new HashSet<>(sessions);
            for (EditorSession session : sessionSnapshot) {
                // Each session gets the changed serial as a progress report.
                session.reportProgress(serial);
            }
        }
    };

    public final RequestProcessor.ResultListener<NamedBlob> eventListener
            = new RequestProcessor.ResultListener<NamedBlob>() {
        public void onResult(NamedBlob blob) {
            Set<EditorSession> sessionSnapshot = new HashSet<>(sessions);
            for (EditorSession session : sessionSnapshot) {
                // Each session receives the same blob fields.
                session.onChunk(blob.id, blob.hash, blob.text);
            }
        }
    };

    public final RequestProcessor.CompletionCallback<BytePair> syncListener
            = new RequestProcessor.CompletionCallback<BytePair>() {
        public void onComplete(RequestProcessor.RequestStatus status, int requestCode, Object tag,
                               BytePair response) {
            syncing = false;
            // Success needs a Success status, a response and first equal to 0; e.g. Success with
            // first 3 goes to onFailure.
            boolean success = status == RequestProcessor.RequestStatus.Success
                    && response != null && response.first == 0;
            // Hides the queue again after requestSync showed it.
            queue.hide();
            Log2.log("EditorBackend", "SyncDevice - response");
            // The tag is the PendingRequest handed to sendTypedWithTimeout by requestSync.
            PendingRequest request = (PendingRequest) tag;
            DataListener listener = request.listener;
            if (listener != null) {
                // Extended when kind has any bit above the low seven; e.g. 0x85 gives true, 0x05
                // false.
                boolean extended = (request.kind & ~0x7F) != 0;
                if (success) {
                    listener.onMessage(request.header, extended, response.second, request.tag);
                } else {
                    listener.onFailure(request.header, request.tag);
                }
            }
        }
    };

    /**
     * Drops the session from all later fan-outs.
     */
    public void onSessionChanged(EditorSession session) {
        sessions.remove(session);
    }

    public EditorSession beginEditing(EditorListener listener) {
        return startEditing(listener, null);
    }

    /**
     * beginEditing passes a null token; the session is registered before it is returned.
     */
    public final EditorSession startEditing(EditorListener sink, Object token) {
        Log2.log("EditorBackend", "begin editing");
        EditorSession session = new EditorSession(this, dispatcher, sink, queue, token);
        sessions.add(session);
        return session;
    }

    public final void notifySessions() {
        Set<EditorSession> sessionSnapshot = new HashSet<>(sessions);
        for (EditorSession session : sessionSnapshot) {
            session.unlock();
        }
    }

    public void requestSync(Inventory.Device source, DataListener listener, Object tag) {
        Preconditions.checkState(!syncing);
        syncing = true;
        IntFlagPacket request = new IntFlagPacket(source.id);
        queue.setMessage(new StatusMessage(R.string.sync_ip));
        queue.show();
        PendingRequest pending = new PendingRequest(source, listener, tag);
        // The timeout value is 120_000; syncListener handles the reply and the timeout alike.
        dispatcher.sendTypedWithTimeout(request, pending, BytePair.CODEC, syncListener, 120_000L);
    }
}
