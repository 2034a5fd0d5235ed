/*
 * Keeps the gateway's inventory model current through a chain of asynchronous requests.
 * fetchInventory asks for data newer than the last snapshot's serial. inventoryCallback keeps the
 * snapshot, hands a stream to each listener and starts a PageLoader, whose result reaches
 * fetchCallback. Each Zigbee network of the result is then configured one at a time, and a final
 * bulk-attributes reply swaps in the new model, completes the waiting callbacks and notifies
 * observers. The flags are shared by all steps: fetchPending marks a running chain,
 * indicationReceived (set by gateway indications) makes the next step restart from a fresh fetch,
 * and aborted makes the next step cancel.
 */
package app.inventory2;

import android.os.Handler;

import app.connection.RequestProcessor;

import app.device.AttributeReportHandler;
import app.device2.AttributeMap;
import app.device2.ServiceLocator;

import app.gateway.Gateway;
import app.gateway.GatewayStore;

import app.util.ByteBufferInputStream;

import net.renvatec.BulkAttributesRequest;
import net.renvatec.BulkAttributesResponse;
import net.renvatec.LongRequest;
import net.renvatec.LongValue;
import net.renvatec.MatrixPacket;
import net.renvatec.OptionalBytes;
import net.renvatec.TimestampedRecord;

import logging.Log2;

import util.Preconditions;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class InventoryManager implements RequestProcessor.ResponseListener {
    private static final String TAG = "Inventory";
    public final List<InventoryObserver> observers = new LinkedList<>();
    public final Set<RequestCallback> requestCallbacks = new HashSet<>();
    public final Set<InventoryListener> inventoryListeners = new HashSet<>();
    public final DatabaseCleaner databaseCleaner;
    public final RequestProcessor client;
    /**
     * When false, an indication only sets indicationReceived; the next requestUpdate or a running
     * chain then fetches.
     */
    public boolean autoUpdate = true;
    public NetworkModel currentInventory;
    /**
     * Tracked apart from currentInventory, so invalidate can hide the model without closing it.
     */
    public boolean inventoryValid;
    public NetworkModel fetchedInventory;
    /**
     * Generation reported by the page loader; observers receive it only once bulk attributes
     * arrive.
     */
    public long inventorySerial;
    /**
     * Queue of networks still to configure; its head is the one whose request is in flight.
     */
    public List<Inventory.ZigbeeNetwork> endpoints;
    /**
     * When true, the next callback cancels the waiting requests; completeRequests resets it to
     * false.
     */
    public boolean aborted;
    public boolean indicationReceived;
    public boolean fetchPending;
    public Gateway gateway;
    /**
     * Reused when the gateway sends no new data, and its serial is the base of incremental
     * fetches.
     */
    public GatewayStore.InventorySnapshot lastFetched;
    public final PageLoader.LoadListener fetchCallback = new PageLoader.LoadListener() {
        @Override
        public void onLoadResult(PageLoader from, long generation, NetworkModel result) {
            // An indication wins over the parsed result: even a good parse is dropped and the
            // fetch restarts.
            if (indicationReceived) {
                refreshInventory();
            } else if (result == null) {
                Log2.info(TAG, "Inventory parsing failed");
                completeRequests(false, null);
            } else if (aborted) {
                completeRequests(false, null);
            } else {
                fetchedInventory = result;
                inventorySerial = generation;
                ServiceLocator.getStateHolder().getState();
                endpoints = new ArrayList<>(result.getEntries());
                // With no networks to configure, the chain goes straight to bulk attributes.
                if (endpoints.isEmpty()) {
                    requestBulkAttributes();
                } else {
                    sendEndpointConfig();
                }
            }
        }
    };
    public final RequestProcessor.CompletionCallback<BulkAttributesResponse> bulkAttributesCallback = new RequestProcessor.CompletionCallback<BulkAttributesResponse>() {
        @Override
        public void onComplete(RequestProcessor.RequestStatus status, int requestType, Object argument, BulkAttributesResponse response) {
            if (status != RequestProcessor.RequestStatus.Success || response == null) {
                completeRequests(false, null);
                return;
            }
            AttributeReportHandler attributeReportHandler = ServiceLocator.getAttributeReportHandler();
            // Results are cleared before logging both the gateway's attributes and the inventory's
            // own values.
            attributeReportHandler.clearResults();

            attributeReportHandler.logAttributes(response.attributes);
            attributeReportHandler.logAttributes(fetchedInventory.getProject().getAllAttributeValues());
            if (currentInventory != null) {
                // The old model is closed before the fetched one replaces it, since nothing else
                // still refers to it.
                currentInventory.close();
            }
            currentInventory = fetchedInventory;
            fetchedInventory = null;
            inventoryValid = true;
            // Callbacks get the new inventory before observers are notified.
            completeRequests(true, currentInventory.getProject());
            notifyInventoryReceived(inventorySerial);
            // An indication that arrived after parsing (endpoint set-up, bulk attributes) fetches again.
            if (indicationReceived && autoUpdate) {
                refreshInventory();
            }
        }
    };
    public final RequestProcessor.CompletionCallback<TimestampedRecord> inventoryCallback = new RequestProcessor.CompletionCallback<TimestampedRecord>() {
        @Override
        public void onComplete(RequestProcessor.RequestStatus status, int requestType, Object argument, TimestampedRecord response) {
            if (status != RequestProcessor.RequestStatus.Success || response == null) {
                Log2.warn(TAG, "Could not receive updated inventory");
                completeRequests(false, null);
            } else if (aborted) {
                completeRequests(false, null);
            } else {
                ByteBufferInputStream buffer = response.getTrailer();
                if (buffer != null) {
                    Log2.info(TAG, String.format(Locale.ENGLISH, "Received new inventory, serial %d", response.getTimestamp()));
                }
                // The new trailer is not stored here, so the restarted fetch still asks from the
                // older lastFetched serial.
                if (indicationReceived) {
                    refreshInventory();
                } else {
                    // Without new data, fall back to the last fetched snapshot
                    InputStream inputStream = buffer;
                    if (inputStream == null && lastFetched != null) {
                        inputStream = lastFetched.openStream();
                    }
                    if (inputStream == null) {
                        completeRequests(false, null);
                        return;
                    }
                    // The loader is told whether it reads new gateway data or the fallback
                    // snapshot.
                    boolean firstPage = buffer != null;
                    if (buffer != null) {
                        // Stored before the loader starts, so the next incremental fetch asks from
                        // this timestamp.
                        lastFetched = new GatewayStore.InventorySnapshot(response.getTimestamp(), buffer);

                        long serial = response.getTimestamp();
                        for (InventoryListener listener : inventoryListeners) {
                            // Each listener gets its own stream over the same buffer.
                            listener.onInventoryReceived(InventoryManager.this, serial, new ByteBufferInputStream(buffer));
                        }
                    }
                    new PageLoader(gateway, inputStream, firstPage, response.getTimestamp(), InventoryManager.this, fetchCallback, databaseCleaner).start();
                }
            }
        }
    };
    public final RequestProcessor.CompletionCallback<OptionalBytes> endpointCallback = new RequestProcessor.CompletionCallback<OptionalBytes>() {
        @Override
        public void onComplete(RequestProcessor.RequestStatus status, int requestType, Object argument, OptionalBytes response) {
            if (status != RequestProcessor.RequestStatus.Success || response == null) {
                Log2.warn(TAG, "Could not configure endpoint");
                completeRequests(false, null);
            } else if (aborted) {
                completeRequests(false, null);
            } else {
                // The argument is the network sendEndpointConfig passed as the request tag; the
                // checks confirm it is the queue head.
                Inventory.ZigbeeNetwork endpoint = (Inventory.ZigbeeNetwork) argument;
                applyEndpoint(endpoint, response.second);
                Preconditions.checkState(!endpoints.isEmpty());
                Preconditions.checkSame(endpoints.get(0), endpoint);
                // Removed only after its reply, so networks are configured strictly in queue
                // order, one request at a time.
                endpoints.remove(0);
                if (endpoints.isEmpty()) {
                    requestBulkAttributes();
                } else {
                    sendEndpointConfig();
                }
            }
        }
    };

    /**
     * Gateway indications of type LongValue.ID are routed to onResponse.
     */
    public InventoryManager(RequestProcessor client, GatewayStore store, DatabaseCleaner cleaner) {
        this.client = client;
        client.registerListener(LongValue.ID, this);
        this.databaseCleaner = cleaner;
    }

    /**
     * Returns null after invalidate even though the model is still held. getCurrentInventory
     * ignores validity.
     */
    public NetworkModel getValidInventory() {
        if (!inventoryValid) {
            return null;
        }
        return currentInventory;
    }

    public Inventory getCurrentInventory() {
        if (currentInventory != null) {
            return currentInventory.getProject();
        }
        return null;
    }

    public GatewayStore.InventorySnapshot getSnapshot() {
        return lastFetched;
    }

    /**
     * Observers hear the model is unavailable; it is valid again only after a bulk-attributes
     * reply or start.
     */
    public void invalidate() {
        inventoryValid = false;
        notifyAvailabilityChanged(false);
    }

    public final void applyEndpoint(Inventory.ZigbeeNetwork whichEndpoint, byte flag) {
        AttributeMap attributes = ServiceLocator.getStateHolder().getState();
        Log2.info(TAG, String.format(Locale.ENGLISH, "endpoint configured for network %d:%d: %d", whichEndpoint.id, whichEndpoint.panId, flag));
        attributes.setAttribute(whichEndpoint, flag);
    }

    public void notifyInventoryReceived(long serial) {
        // Iterating a copy lets an observer add or remove observers while being notified.
        Iterator<InventoryObserver> iterator = new LinkedList<>(observers).iterator();
        while (iterator.hasNext()) {
            iterator.next().onInventoryReady(this, serial, currentInventory);
        }
    }

    public void notifyAvailabilityChanged(boolean available) {
        Iterator<InventoryObserver> iterator = new LinkedList<>(observers).iterator();
        while (iterator.hasNext()) {
            iterator.next().onAvailabilityChanged(this, available);
        }
    }

    /**
     * fetchPending is cleared and the set drained before any callback runs, so a callback that
     * calls requestUpdate starts a new fetch and joins the next round instead of being dropped.
     */
    public final void completeRequests(boolean success, Inventory inventory) {
        fetchPending = false;
        List<RequestCallback> callbacks = new ArrayList<>(requestCallbacks);
        requestCallbacks.clear();
        for (RequestCallback callback : callbacks) {
            if (success) {
                callback.onCompleted(inventory);
            } else {
                callback.onCancelled();
            }
        }
        aborted = false;
    }


    public void addObserver(InventoryObserver observer) {
        observers.add(observer);
    }

    public void addInventoryListener(InventoryListener listener) {
        inventoryListeners.add(listener);
    }

    public final void requestBulkAttributes() {
        Log2.info(TAG, "request bulk attributes");
        client.sendTyped(new BulkAttributesRequest(), null, BulkAttributesResponse.CODEC, bulkAttributesCallback);
    }

    /**
     * While a fetch is pending, the callback only joins the set and completes with that fetch.
     * Otherwise a fetch starts when there is no model, an indication is outstanding, or discovery
     * or fetch is set; with neither, the callback is answered at once from the current model, even
     * after invalidate. discovery forces a full fetch from serial 0.
     */
    public void requestUpdate(RequestCallback callback, boolean discovery, boolean fetch) {
        Log2.info(TAG, "requestUpdate");
        if (callback != null) {
            requestCallbacks.add(callback);
        }
        if (!fetchPending) {
            if (currentInventory == null || indicationReceived || discovery || fetch) {
                fetchInventory(discovery);
            } else if (callback != null) {
                requestCallbacks.remove(callback);
                callback.onCompleted(currentInventory.getProject());
            }
        }
    }

    /**
     * Seeds the manager from a stored inventory without any request; keeping the snapshot lets the
     * first fetch be incremental.
     */
    public void start(Gateway gateway, GatewayStore.InventorySnapshot snapshot, Inventory inventory) {
        this.gateway = gateway;
        if (currentInventory != null) {
            currentInventory.close();
        }
        lastFetched = snapshot;
        currentInventory = new NetworkModel(new Handler(), inventory);
        inventoryValid = true;
        notifyInventoryReceived(inventory.timestamp);
    }

    public void removeObserver(InventoryObserver observer) {
        observers.remove(observer);
    }

    @Override
    public void onResponse(int requestType, ByteBuffer requestBuffer) {
        Preconditions.checkEquals(requestType, LongValue.ID);
        LongValue indication = LongValue.parse(requestBuffer);
        if (indication == null) {
            Log2.info(TAG, "Skipping unparsable indication");
            return;
        }
        // The flag is set before listeners run, so a chain already running restarts at its next
        // step.
        indicationReceived = true;
        for (InventoryListener listener : inventoryListeners) {
            listener.onInventoryChanged(this, indication.timestamp);
        }
        // A running fetch restarts itself once it sees the indication flag
        if (!fetchPending && autoUpdate) {
            refreshInventory();
        }
    }

    /**
     * The head is sent but not removed; endpointCallback removes it once the reply matches.
     */
    public final void sendEndpointConfig() {
        Preconditions.checkState(!endpoints.isEmpty());
        Inventory.ZigbeeNetwork network = endpoints.get(0);
        short[] clusterIds = {6};
        Log2.info(TAG, String.format(Locale.ENGLISH, "configure endpoint: %d:%d", network.id, network.panId));
        client.sendTyped(new MatrixPacket(network.panId, network.id, clusterIds), network, OptionalBytes.CODEC, endpointCallback);
    }

    public void disableAutoUpdate() {
        autoUpdate = false;
    }

    public void enableAutoUpdate() {
        autoUpdate = true;
    }

    public final void refreshInventory() {
        fetchInventory(false);
    }

    /**
     * The flag is cleared first, so only indications after this request restart the chain. Serial
     * 0 requests everything: with lastFetched.serial 42 and forceFull false, LongRequest(42) is
     * sent, and with forceFull true it is LongRequest(0).
     */
    public final void fetchInventory(boolean forceFull) {
        indicationReceived = false;
        fetchPending = true;
        Log2.info(TAG, "fetch inventory");
        long serialBase = 0;
        if (!forceFull && lastFetched != null) {
            serialBase = lastFetched.serial;
        }
        Log2.info(TAG, String.format(Locale.ENGLISH, "Fetch inventory: %d", serialBase));
        client.sendTyped(new LongRequest(serialBase), null, TimestampedRecord.PARSER, inventoryCallback);
    }

    public interface InventoryObserver {

        /**
         * serial is the page loader's generation after a fetch, or the inventory timestamp after
         * start.
         */
        void onInventoryReady(InventoryManager manager, long serial, NetworkModel inventory);

        void onAvailabilityChanged(InventoryManager manager, boolean available);
    }

    public interface InventoryListener {
        /**
         * Each listener receives its own stream, so reading one does not move another's position.
         */
        void onInventoryReceived(InventoryManager manager, long serial, InputStream stream);

        void onInventoryChanged(InventoryManager manager, long serial);
    }

    public interface RequestCallback {
        void onCompleted(Inventory inventory);
        void onCancelled();
    }
}
