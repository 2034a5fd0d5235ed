/*
 * Sends the participants of an inventory location in one sync request and reports the outcome to
 * an optional listener. The syncing flag is set when a request is sent and cleared in the
 * completion callback, so at most one sync is in flight. Calls made while one is pending are
 * dropped silently.
 */
package sync;

import app.connection.RequestProcessor;

import app.device2.ServiceLocator;

import app.inventory2.Inventory;
import app.inventory2.InventoryLocation;

import events.Device;

import java.util.LinkedList;
import java.util.List;

import net.renvatec.BoolPacket;
import net.renvatec.ParticipantListPacket;

import util.Preconditions;

public class SyncRequester {
	
	public static interface SyncListener {
		void onSyncFinished(boolean complete);
	}
	
	public boolean syncing;
	public SyncListener listener;

	public SyncRequester() {
	}
	
	public void requestSync(InventoryLocation location) {
		if(syncing) return;
		if(location == null || location.isEmpty()) {
			return;
		}
		List<Inventory.Application2> participants = new LinkedList<Inventory.Application2>();
		// Each device contributes its application, plus its subscriber's application when it has
		// one. Duplicates are kept.
		for(Device device : location.getItemsForEndpoint(-1)) {
			participants.add(device.getApplication());
			if(device.getSubscriber() != null) {
				participants.add(device.getSubscriber().getApplication());
			}
		}
		// The flag is set before sending, so a repeat call from the dispatch path is already
		// refused.
		syncing = true;
		ParticipantListPacket packet = new ParticipantListPacket(participants);
		// The timeout is 60000 ms, which is 60 seconds. The reply is decoded as a BoolPacket and
		// delivered to syncCallback.
		ServiceLocator.getMainDispatcher().sendTypedWithTimeout(packet, null, BoolPacket.CODEC, syncCallback, 60000L);
	}
	
	public void setListener(SyncListener listener) {
		this.listener = listener;
	}
	
	public final RequestProcessor.CompletionCallback<BoolPacket> syncCallback = new RequestProcessor.CompletionCallback<BoolPacket>() {

		@Override
		public void onComplete(RequestProcessor.RequestStatus status, int requestId, Object context, BoolPacket message) {
			// The callback requires that a sync be in flight; an unexpected extra completion fails
			// this check.
			Preconditions.checkArgument(syncing);
			syncing = false;
			if(listener != null) {
				// Only a reply whose value is true counts as complete. A missing reply counts as
				// incomplete, and the status argument is not consulted.
				listener.onSyncFinished(message == null || !message.value ? false : true);
			}
		}
		
	};
	
}
