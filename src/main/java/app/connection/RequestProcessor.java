/*
 * Matches outgoing requests with their responses over a FrameReader2. sendInternal builds each
 * frame as a padded, optionally encrypted payload behind a FrameHeader with a trailing CRC,
 * records a PendingRequest with a timeout under pendingLock, and enqueues it; onWritten, onFrame
 * and the timeout later take that entry out again, and those completions run as tasks on the
 * Handler. Frames whose sequence has the high bit clear go to per-type ResponseListeners instead.
 * The pending map turning non-empty or empty posts active or inactive notices to the
 * StateListener. connect must precede sending, otherwise requests are reported Discarded.
 */
package app.connection;

import android.os.Handler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import crypto.ByteOps;
import logging.Log2;
import util.Preconditions;

public class RequestProcessor implements FrameReader2.FrameHandler, BaseConnection.WriteCallback {
    private final Handler handler;
    private StateListener stateListener;
    /**
     * Null before connect and after disconnect; sendInternal then reports Discarded instead of
     * sending.
     */
    private FrameReader2 connection = null;
    /**
     * Guards pendingRequests, which is touched from the frame and write callbacks as well as from
     * Handler tasks.
     */
    private final Object pendingLock = new Object();
    /**
     * -1 turns off the ReadGate check in canSend.
     */
    private int targetId = -1;

    private final Runnable activeNotifier = new Runnable() {
        @Override public void run() {
            invokeActive();
        }
    };

    private final Runnable inactiveNotifier = new Runnable() {
        @Override public void run() {
            invokeInactive();
        }
    };

    /**
     * Passed as the callback by sendTypedWithTimeout, whose TypedCallback becomes the
     * PendingRequest target, so the cast holds for requests sent through the typed methods.
     */
    private final FrameCallback typedDispatcher = new FrameCallback() {
        @Override
        public void onFrame(RequestStatus status, int ack, Object userState, ByteBuffer buf, Object state) {
            TypedCallback cb = (TypedCallback) userState;
            //noinspection unchecked
            cb.deliver(status, ack, buf, state);
        }
    };

    /**
     * Post-incremented per send, so the first request gets 0, the next 1, and so on.
     */
    private int nextSeq = 0;

    /**
     * Keyed by the sequence assigned in sendInternal; its empty/non-empty transitions drive the
     * active and inactive notices.
     */
    private final HashMap<Integer, PendingRequest> pendingRequests = new HashMap<>();

    /**
     * Keyed by type; read on the Handler in dispatchEvent and written by the register methods.
     */
    private final Map<Integer, ResponseListener> responseListeners = new HashMap<>();

    public interface StateListener {
        void onActiveChanged(boolean isActive);
    }

    public interface ResponseListener {
        void onResponse(int type, ByteBuffer buffer);
    }

    public interface FrameCallback {
        void onFrame(RequestStatus status, int seq, Object state, ByteBuffer frame, Object senderState);
    }

    public interface CompletionCallback<T> {
        void onComplete(RequestStatus status, int seq, Object state, T result);
    }

    public enum RequestStatus {
        Queued,
        Discarded,
        Pending,
        Success,
        Timeout
    }

    public RequestProcessor(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onFrame(final FrameAssembler frameAssembler) {
        final FrameHeader header = frameAssembler.getHeader();
        //noinspection UnnecessaryLocalVariable
        final int requestSeq = header.sequence;
        final ByteBuffer buffer = frameAssembler.getBuffer();
        // Bit 0b10 marks an encrypted body, the same bit sendInternal tests in the request flags
        // before encrypting.
        final boolean encrypted = (header.channel & 0b10) != 0;
        if (encrypted) {
            byte[] array = buffer.array();
            Preconditions.checkArray(array);
            // encrypted payloads are a whole number of 16-byte blocks
            Preconditions.checkEquals(0, buffer.remaining() % 16);
            ByteOps.decryptInPlace(array, buffer.position(), buffer.remaining());
        }
        Log2.debug("ReqProc", String.format(Locale.ENGLISH, "Frame received: type %08x, seq %d, payload %d bytes[%s]", requestSeq, header.type, header.payloadLength, encrypted ? "enc" : "plain"));
        // Cuts the body at payloadLength, dropping the zero padding a sender adds up to the
        // aligned size; position is already 0 from the reader.
        buffer.limit(header.payloadLength);
        // The high bit marks a response; completeResponse masks it off, so 0x80000005 reaches the
        // callback as 5.
        final boolean isResponse = (requestSeq & 0x80000000) != 0;
        if (isResponse) {
            final PendingRequest request;
            // Removal and the emptiness test share one lock, so no entry can be added between them
            // and the inactive notice matches the map's state.
            synchronized (pendingLock) {
                request = pendingRequests.remove(header.type);
                if (request != null && pendingRequests.isEmpty()) {
                    handler.post(inactiveNotifier);
                }
            }
            // A response whose entry was already removed, by a timeout, a discard or failAll, is
            // dropped here.
            if (request == null) {
                Log2.warn("ReqProc", "Response w/o request. Discarding.");
                return;
            }
            Preconditions.checkEquals(header.type, request.requestId);
            // Cancels the pending timeout; the completed flag in PendingRequest still keeps a
            // timeout that already started from completing twice.
            handler.removeCallbacks(request.getTimeoutTask());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    completeResponse(request, header, frameAssembler);
                }
            });
        }
        else {
            handler.post(new Runnable() {
                @Override public void run() {
                    dispatchEvent(header, frameAssembler);
                }
            });
        }
    }

    @Override
    public void onClose() {
    }

    @Override
    public void onWritten(final ByteBuffer buffer, Object userState, boolean discarded) {
        final PendingRequest request = (PendingRequest) userState;
        if (discarded) {
            synchronized (pendingLock) {
                pendingRequests.remove(request.requestId);
                if (pendingRequests.isEmpty()) {
                    handler.post(inactiveNotifier);
                }
            }
            handler.post(new Runnable() {
                @Override public void run() {
                    request.cancel(RequestStatus.Discarded);
                }
            });
        }
        else {
            // onStatus has an empty body, so a written frame changes nothing until its response or
            // timeout.
            request.onStatus(RequestStatus.Pending);
        }
    }

    /**
     * Snapshots and empties the map, then cancels each entry as Discarded on the Handler and
     * reports inactive even when nothing was pending.
     */
    private void failAll() {
        final Map<Integer, PendingRequest> pending = drainPending();
        handler.post(new Runnable() {
            @Override public void run() {
                for (Integer requestId : pending.keySet()) {
                    PendingRequest request = pending.get(requestId);
                    request.cancel(RequestStatus.Discarded);
                }
                invokeInactive();
            }
        });
    }

    /**
     * Clone and clear happen in one lock, so an entry removed concurrently by a response or
     * timeout is never also in the snapshot.
     */
    private Map<Integer, PendingRequest> drainPending() {
        synchronized (pendingLock) {
            Map<Integer, PendingRequest> result = (Map<Integer, PendingRequest>) pendingRequests.clone();
            pendingRequests.clear();
            return result;
        }
    }

    /**
     * Only requests implementing ReadGate are asked, with the current targetId; sendInternal
     * asserts the result with Preconditions.checkState.
     */
    private boolean canSend(OutgoingRequest request) {
        if (targetId == -1) return true;
        if (request instanceof ReadGate) {
            return ((ReadGate) request).canRead(targetId);
        }
        return true;
    }

    public int getTargetId() {
        return targetId;
    }

    private void dispatchEvent(FrameHeader header, FrameAssembler frameAssembler) {
        final int requestType = header.sequence;
        final ResponseListener listener = responseListeners.get(requestType);
        if (listener != null) {
            listener.onResponse(requestType, frameAssembler.getBuffer());
        }
    }

    private void completeResponse(final PendingRequest request, FrameHeader header, FrameAssembler frameAssembler) {
        if (request == null) {
            Log2.warn("ReqProc", "Ignoring response w/o matching request");
            return;
        }
        int requestSeq = header.sequence;
        // Clears the response bit, leaving the sequence the request was sent with.
        requestSeq &= 0x7fffffff;
        request.complete(RequestStatus.Success, requestSeq, frameAssembler.getBuffer(), request.state);
    }

    private void invokeActive() {
        if (stateListener != null) {
            stateListener.onActiveChanged(true);
        }
    }

    /**
     * Wraps the connection in a fresh reader and registers this object as its FrameHandler; a
     * previous reader is dropped without being closed.
     */
    public void connect(BaseConnection connection) {
        this.connection = new FrameReader2(connection);
        this.connection.setListener(this);
    }

    /**
     * Only forgets the reader and fails pending requests; the underlying connection is not
     * disconnected here.
     */
    public void disconnect() {
        this.connection = null;
        failAll();
    }

    private void invokeInactive() {
        if (stateListener != null) {
            stateListener.onActiveChanged(false);
        }
    }

    public void send(
        OutgoingRequest request,
        Object state,
        FrameCallback requestStateCallback
    ) {
        sendInternal(request, state, requestStateCallback, 20000L);
    }

    private void sendInternal(
        OutgoingRequest request,
        Object state,
        FrameCallback requestStateCallback,
        long timeoutMs
    ) {

        // Taken before the checks below, so a discarded send still uses up a sequence number.
        final int seq = nextSeq++;
        final int payloadLength = request.getLength();
        final int aligned = FrameHeader.align(payloadLength);
        // e.g. an aligned size of 16 for a 13-byte payload gives 3 zero bytes of padding.
        final int padding = aligned - payloadLength;

        Preconditions.checkState(canSend(request));
        // The discard path calls the callback synchronously with seq -1 and a null frame, and
        // creates no pending entry or timeout.
        if (connection == null || connection.isClosed()) {
            if (requestStateCallback != null) {
                requestStateCallback.onFrame(
                    RequestStatus.Discarded, -1, state, null, null
                );
            }
            return;
        }

        ByteBuffer raw = ByteBuffer.allocate(aligned);
        raw.order(ByteOrder.LITTLE_ENDIAN);
        request.write(raw);
        // request.write must produce exactly getLength() bytes; the padding loop then fills the
        // buffer to capacity, as the second check asserts.
        Preconditions.checkEquals(raw.position(), payloadLength);
        for (int i = 0; i < padding; i++) {
            raw.put((byte) 0);
        }
        Preconditions.checkEquals(raw.position(), raw.capacity());
        final byte flags = request.getFlags();
        // Encrypts the whole aligned buffer, padding included, in place before it is framed.
        if ((flags & 0b10) != 0) {
            byte[] array = raw.array();
            Preconditions.checkArray(array);
            ByteOps.encryptInPlace(array);
        }

        // Flip makes the put below copy all aligned bytes.
        raw.flip();

        final FrameHeader header = new FrameHeader(payloadLength, seq, flags, request.getId());
        // room for the header and the trailing CRC
        final ByteBuffer buffer = ByteBuffer.allocate(aligned + 32);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        header.write(buffer);
        buffer.put(raw);
        // The CRC covers everything written so far, header and payload, and is appended after
        // them.
        final int crc = Checksum.crc32(buffer, 0, buffer.position());
        buffer.putInt(crc);
        buffer.flip();
        Log2.debug("ReqProc", String.format(Locale.ENGLISH, "request: type %02x, payload %d, total %d (%d)\n", header.sequence, header.payloadLength, payloadLength + 32, buffer.remaining()));

        Object senderState = null;
        if (request instanceof OutgoingRequest.StateProvider) {
            senderState = ((OutgoingRequest.StateProvider) request).getState();
        }

        final PendingRequest pending = new PendingRequest(seq, buffer, state, senderState, requestStateCallback);

        // Scheduled before the entry is stored; the timeout task tolerates a missing entry.
        handler.postDelayed(pending.getTimeoutTask(), timeoutMs);

        synchronized (pendingLock) {
            // The first entry into an empty map posts the active notice.
            if (pendingRequests.isEmpty()) {
                handler.post(activeNotifier);
            }
            pendingRequests.put(seq, pending);
        }
        // Passing pending as userState lets onWritten recover it.
        connection.send(pending.buffer, pending, this);
    }

    public <T> void sendTyped(
        OutgoingRequest request,
        Object state,
        PayloadDecoder<T> decoder,
        CompletionCallback<T> callback
    ) {
        // Uses the same 20-second default as send.
        sendTypedWithTimeout(request, state, decoder, callback, 20000L);
    }

    public <T> void sendTypedWithTimeout(
        OutgoingRequest request,
        Object state,
        PayloadDecoder<T> decoder,
        CompletionCallback<T> callback,
        long timeoutMs
    ) {
        // The caller's state travels inside the TypedCallback, which becomes the PendingRequest
        // target.
        sendInternal(
            request,
            new TypedCallback<>(state, decoder, callback),
            typedDispatcher,
            timeoutMs
        );
    }

    /**
     * Replaces any earlier listener for the same type.
     */
    public void registerListener(int requestType, ResponseListener listener) {
        responseListeners.put(requestType, listener);
    }

    public interface TypedCodec<T> {
        int getId();
        T decode(ByteBuffer buffer);
    }

    public interface ResultListener<T> {
        void onResult(T result);
    }

    /**
     * Wraps the codec in a ResponseListener keyed by its id; a null decode result is dropped
     * without notifying the listener.
     */
    public <T> void registerTypedListener(final TypedCodec<T> codec, final ResultListener<T> listener) {
        final int id = codec.getId();
        responseListeners.put(id, new ResponseListener() {
            @Override
            public void onResponse(int type, ByteBuffer buffer) {
                Preconditions.checkEquals(id, type);
                final T result = codec.decode(buffer);
                if (result != null) {
                    listener.onResult(result);
                }
            }
        });
    }

    /**
     * target holds the caller's state (or a TypedCallback) and state holds the request's sender
     * state; both go back to the callback on completion.
     */
    private class PendingRequest {
        final int requestId;
        final ByteBuffer buffer;
        final Object target;
        final Object state;
        final FrameCallback callback;
        /**
         * Read and set under synchronized(this), so only the first of response, timeout or discard
         * reaches the callback.
         */
        boolean completed;
        private final Runnable timeoutTask;

        PendingRequest(
            int requestId,
            ByteBuffer buffer,
            Object target,
            Object state,
            FrameCallback callback
        ) {
            this.requestId = requestId;
            this.buffer = buffer;
            this.target = target;
            this.state = state;
            this.callback = callback;
            timeoutTask = new Runnable() {
                @Override
                public void run() {
                    // A timed-out request leaves the pending map like an answered one.
                    synchronized (pendingLock) {
                        if (pendingRequests.remove(PendingRequest.this.requestId) != null && pendingRequests.isEmpty()) {
                            handler.post(inactiveNotifier);
                        }
                    }
                    cancel(RequestStatus.Timeout);
                }
            };
        }

        /**
         * A cancelled request reports seq -1 with no frame and no sender state.
         */
        public void cancel(RequestStatus reason) {
            complete(reason, -1, null, null);
        }

        public void complete(
            RequestStatus status,
            int seq,
            ByteBuffer frame,
            Object state
        ) {
            synchronized (this) {
                if (completed) return;
                Log2.debug("ReqProc", String.format("request completed (%x, %s)", seq, status));
                completed = true;
                if (callback != null) {
                    callback.onFrame(status, seq, target, frame, state);
                }
            }
        }

        public void onStatus(RequestStatus status) {
        }

        public final Runnable getTimeoutTask() {
            return timeoutTask;
        }
    }

    public void setTargetId(int targetId) {
        this.targetId = targetId;
    }

    private class TypedCallback<T> {
        private final Object state;
        private final PayloadDecoder<T> codec;
        private final CompletionCallback<T> callback;

        public TypedCallback(Object state, PayloadDecoder<T> codec, CompletionCallback<T> callback) {
            this.state = state;
            this.codec = codec;
            this.callback = callback;
        }

        /**
         * Failure statuses skip decoding and report a null result; on success the decoder gets the
         * sender state, while the callback gets the caller's own state.
         */
        public void deliver(RequestStatus status, int ack, ByteBuffer buf, Object state) {
            if (status != RequestStatus.Success) {
                callback.onComplete(status, ack, this.state, null);
            } else {
                T result = codec.decode(buf, state);
                callback.onComplete(status, ack, this.state, result);
            }
        }
    }
}
