/*
 * Keeps the set of Zigbee networks this gateway belongs to and pushes every change to registered
 * listeners. The first addListener while the set is unknown sends one RequestGroups, and its
 * response replaces the whole set. Type 51 notifications then add or remove single networks,
 * looked up in the current inventory. A disconnect sets the set back to null (unknown) without
 * notifying anyone.
 */
package app.device;

import app.connection.RequestProcessor;
import app.device2.ServiceLocator;
import app.network.ConnectionManager;
import net.renvatec.ByteValue;
import net.renvatec.EndpointPacket;
import net.renvatec.GroupsResponse;
import net.renvatec.RequestGroups;
import net.renvatec.ShortPairHeader;
import app.inventory2.Inventory;
import util.Preconditions;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

public class GroupMembershipManager implements ConnectionManager.DisconnectListener {
    public interface GroupListener {
        void onGroupsChanged(Set<Inventory.ZigbeeNetwork> groups);
    }

    public final RequestProcessor connection;
    /**
     * Null means unknown: before the first successful response or after a disconnect.
     */
    public Set<Inventory.ZigbeeNetwork> groups;
    public final Set<GroupListener> listeners = new HashSet<>();
    /**
     * True while a RequestGroups is outstanding; it keeps addListener from sending a second one.
     */
    public boolean requested;

    public final RequestProcessor.ResponseListener messageListener = new RequestProcessor.ResponseListener() {
        @Override
        public void onResponse(int sequence, ByteBuffer data) {
            ShortPairHeader header = ShortPairHeader.parse(data);
            if (header != null) {
                // The header's first short is the PAN and its second the group; the flag chooses
                // add or remove.
                GroupMembershipManager.this.updateGroup(header.first, header.second, header.flag);
            }
        }
    };

    public GroupMembershipManager(RequestProcessor connection2) {
        this.connection = connection2;
        connection2.registerListener(51, this.messageListener);
    }

    public final RequestProcessor.CompletionCallback<GroupsResponse> responseListener = new RequestProcessor.CompletionCallback<GroupsResponse>() {
        public void onComplete(RequestProcessor.RequestStatus status, int sequence, Object context, GroupsResponse response) {
            // Cleared whatever the outcome. On failure groups stays null, so the next addListener
            // sends a new request.
            requested = false;
            if (status == RequestProcessor.RequestStatus.Success && response != null) {
                replaceGroups(response.groups);
            }
        }
    };

    public final RequestProcessor.CompletionCallback<ByteValue> ackListener = new RequestProcessor.CompletionCallback<ByteValue>() {
        public void onComplete(RequestProcessor.RequestStatus status, int tag, Object context, ByteValue response) {
        }
    };

    public void closeJoin(Inventory.ZigbeeNetwork network) {
        // Differs from openJoin only in the byte argument (the permit time, 0 s here). The ack is
        // ignored; the local set changes only when a type 51 notification arrives.
        this.connection.sendTyped(new EndpointPacket(network, (byte) 0), null, ByteValue.PARSER, this.ackListener);
    }

    public final void notifyListeners() {
        for (GroupListener listener : this.listeners) {
            listener.onGroupsChanged(this.groups);
        }
    }

    public final void updateGroup(short pan, short group, boolean isAdd) {
        Inventory.ZigbeeNetwork network = null;
        // With no current inventory, or a network the inventory does not know, the update is
        // dropped without notifying.
        Inventory inv = ServiceLocator.getInventoryManager().getCurrentInventory();
        if (inv != null) {
            network = inv.findZigbeeNetwork(group, pan);
        }
        if (network == null) {
            return;
        }
        // While groups is unknown the change is not stored, yet listeners are still notified with
        // null.
        if (this.groups != null) {
            if (isAdd) {
                this.groups.add(network);
            } else {
                this.groups.remove(network);
            }
        }
        notifyListeners();
    }

    public final void replaceGroups(Set<Inventory.ZigbeeNetwork> groups2) {
        // The response's set is kept by reference, and later notifications mutate it in place.
        this.groups = groups2;
        notifyListeners();
    }

    public void openJoin(Inventory.ZigbeeNetwork network) {
        // Same path as closeJoin but with a different byte value; the ack is likewise ignored.
        this.connection.sendTyped(new EndpointPacket(network, (byte) -76), null, ByteValue.PARSER, this.ackListener);
    }

    public void addListener(GroupListener listener) {
        // The new listener is called at once with the current value, possibly null, and again when
        // the requested set arrives.
        if (this.groups == null && !this.requested) {
            requestGroups();
        }
        this.listeners.add(listener);
        listener.onGroupsChanged(this.groups);
    }

    public final void requestGroups() {
        // Throws if a request is already pending, so callers must check requested first, as
        // addListener does.
        Preconditions.checkState(!this.requested);
        this.requested = true;
        this.connection.sendTyped(new RequestGroups(), null, GroupsResponse.PARSER, this.responseListener);
    }

    @Override
    public void onDisconnected() {
        // Listeners are not told here; they see the next value only after a new request or
        // notification.
        this.groups = null;
    }
}
