/*
 * Tracks a three-valued on/off state, where null means unknown, and notifies listeners on every
 * update. Type 53 messages set it true and type 40 messages set it false. The first addListener
 * while the state is unknown sends one query, whose answer sets or clears the state. startSearch
 * sends a command whose result code also updates the state. A disconnect resets it to null and
 * notifies listeners.
 */
package app.device;

import app.connection.RequestProcessor;
import app.network.ConnectionManager;
import net.renvatec.BooleanFlag;
import net.renvatec.ByteValue;
import net.renvatec.EmptyNotice;
import net.renvatec.EmptyRequest2;
import net.renvatec.IntHolder;
import util.Preconditions;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

public class OnOffManager implements ConnectionManager.DisconnectListener {
    public final RequestProcessor connection;
    public final Set<OnOffListener> listeners = new HashSet();
    /**
     * Null means unknown: before the query answers, after a failed query, a timeout or a
     * disconnect.
     */
    public Boolean state;
    /**
     * True while the state query is outstanding; it keeps addListener from sending a second one.
     */
    public boolean subscribed;

    public interface OnOffListener {
        void onStateChanged(Boolean bool);
    }

    public final RequestProcessor.ResponseListener searchStartedListener = new RequestProcessor.ResponseListener() {
        @Override
        public void onResponse(int sequence, ByteBuffer data) {
            // The payload is not read; any type 53 message turns the state on.
            OnOffManager.this.setOn();
        }
    };

    public final RequestProcessor.ResponseListener searchEndedListener = new RequestProcessor.ResponseListener() {
        @Override
        public void onResponse(int sequence, ByteBuffer data) {
            IntHolder value = IntHolder.parse(data);
            // An unparseable payload becomes 0, and the state still turns off.
            OnOffManager.this.setOff(value != null ? value.value : 0);
        }
    };

    public final RequestProcessor.CompletionCallback<BooleanFlag> subscribeResponseListener = new RequestProcessor.CompletionCallback<BooleanFlag>() {
        @Override
        public void onComplete(RequestProcessor.RequestStatus status, int tag, Object context, BooleanFlag response) {
            // Throws if an answer arrives with no query pending, so subscribed must stay true
            // until this callback runs.
            Preconditions.checkState(OnOffManager.this.subscribed);
            OnOffManager.this.subscribed = false;
            if (status == RequestProcessor.RequestStatus.Success && response != null) {
                OnOffManager.this.setState(response.flag);
            } else {
                OnOffManager.this.clearState();
            }
        }
    };

    public final RequestProcessor.CompletionCallback<ByteValue> commandResponseListener = new RequestProcessor.CompletionCallback<ByteValue>() {
        @Override
        public void onComplete(RequestProcessor.RequestStatus status, int sequence, Object context, ByteValue response) {
            if (status == RequestProcessor.RequestStatus.Success) {
                // other result codes leave the state unchanged
                if (response != null && (response.value == 0 || response.value == -15)) {
                    // Codes 0 and -15 both count as on; other codes fall through to the existing
                    // rule above.
                    OnOffManager.this.updateState(true);
                }
            } else if (status == RequestProcessor.RequestStatus.Timeout) {
                // A timeout means the outcome is unknown, so the state returns to null rather than
                // false.
                OnOffManager.this.updateState(null);
            } else {
                // Any other non-success status is treated as off.
                OnOffManager.this.updateState(false);
            }
        }
    };

    public OnOffManager(RequestProcessor connection2) {
        this.connection = connection2;
        connection2.registerListener(53, this.searchStartedListener);
        connection2.registerListener(40, this.searchEndedListener);
    }

    public final void clearState() {
        updateState(null);
    }

    public final void setState(boolean on) {
        updateState(on);
    }

    public final void setOff(int value) {
        updateState(false);
    }

    public final void setOn() {
        updateState(true);
    }

    public void addListener(OnOffListener listener) {
        // A query is sent only when the state is unknown and none is pending; the listener is
        // called at once with the current value, possibly null.
        if (this.state == null && !this.subscribed) {
            subscribe();
        }
        this.listeners.add(listener);
        listener.onStateChanged(this.state);
    }

    public final void subscribe() {
        // Throws if a query is already pending; addListener checks subscribed first.
        Preconditions.checkState(!this.subscribed);
        this.subscribed = true;
        this.connection.sendTyped(new EmptyRequest2(), null, BooleanFlag.PARSER, this.subscribeResponseListener);
    }

    public void startSearch() {
        this.connection.sendTyped(new EmptyNotice(), null, ByteValue.PARSER, this.commandResponseListener);
    }

    public void removeListener(OnOffListener listener) {
        // Removing a listener does not cancel a pending query.
        this.listeners.remove(listener);
    }

    @Override
    public void onDisconnected() {
        // Unlike GroupMembershipManager, listeners are told about the reset here.
        updateState(null);
    }

    public final void updateState(Boolean state2) {
        this.state = state2;
        // Every listener is called on every update, even when the value did not change.
        for (OnOffListener listener : this.listeners) {
            listener.onStateChanged(this.state);
        }
    }
}
