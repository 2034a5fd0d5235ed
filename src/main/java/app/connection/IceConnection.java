/*
 * Adapts a DataStream to BaseConnection. Stream callbacks are reposted onto the handler, and reads
 * are delivered through dispatchRead in chunks of up to 2048 bytes. Writes are queued in
 * pendingWrites and sent head first once a stream is known. The stream field and the queue are
 * guarded by lock, and the first stream seen by readStream, attachStream or writePending is the
 * one kept.
 */
package app.connection;

import android.os.Handler;

import de.brileno.smarthome.ice.DataStream;
import de.brileno.smarthome.ice.DataStreamListener;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;

import logging.Log2;

public class IceConnection extends BaseConnection implements DataStreamListener {

  public ConnectListener connectListener;
  public final BaseConnection.CloseListener closeListener2;
  public boolean closed;
  public DataStream stream = null;
  public final Object lock = new Object();
  public final Queue<PendingWrite> pendingWrites = new LinkedList<>();

  public IceConnection(Handler handler, BaseConnection.CloseListener closeListener,
      ConnectListener connectListener, BaseConnection.CloseListener closeListener2) {

    super(handler, closeListener);
    this.connectListener = connectListener;
    this.closeListener2 = closeListener2;
  }

  @Override
  public void disconnect() {
    if (closed) {
      return;
    }

    closed = true;

    if (stream != null) {
      stream.close();
    }

    // Passing false makes notifyClosed a no-op, so a local disconnect only tells closeListener2.
    super.notifyClosed(false);

    if (closeListener2 != null) {
      closeListener2.onClosed(this);
    }
  }

  @Override
  public boolean isClosed() {
    return closed;
  }

  @Override
  public void enqueue(final ByteBuffer buffer, Object token, WriteCallback cb) {
    Log2.logFormat("IceConnection", "queueBuffer: %d", buffer.remaining());

    DataStream current;

    synchronized (lock) {
      pendingWrites.add(new PendingWrite(buffer, token, cb));

      current = stream;
    }

    // With no stream yet, the write waits in the queue until onDataWritable starts writePending.
    if (current == null) {
      return;
    }

    // Each enqueue posts one write attempt. writePending sends only the head entry, so later
    // entries move on through further enqueues or writable callbacks.
    handler.post(new Runnable() {
      @Override
      public void run() {
        writePending(current);
      }
    });
  }

  public final void readStream(DataStream s) {
    synchronized (lock) {
      if (stream == null) {
        stream = s;
      }
    }

    byte[] data = new byte[2048];

    // One read happens per readable callback, and a result of zero or less delivers nothing.
    int read = s.read(data);

    if (read > 0) {
      dispatchRead(ByteBuffer.wrap(data, 0, read));
    }
  }

  public void attachStream(DataStream s) {
    synchronized (lock) {
      if (stream == null) {
        stream = s;
      }
    }
  }

  public final void writePending(DataStream s) {
    PendingWrite pending;

    synchronized (lock) {
      if (stream == null) {
        stream = s;
      }

      if (pendingWrites.isEmpty()) {
        return;
      }

      pending = pendingWrites.peek();
    }

    ByteBuffer buffer = pending.buffer;

    int length = buffer.remaining();
    int position = buffer.position();
    byte[] data = new byte[length];

    buffer.get(data);

    int written = s.write(data);

    Log2.logFormat("IceConnection", "Wrote %d/%d bytes", written, length);

    // The buffer is rewound after every byte has been copied out, then advanced only by what the
    // stream took. For example, 100 bytes with 60 written leave 40 remaining, so the entry stays
    // queued.
    buffer.position(position);

    if (written > 0) {
      buffer.position(position + written);
    }

    // The callback runs outside the lock and before the entry is removed.
    if (buffer.remaining() == 0) {
      pending.callback.onWritten(buffer, pending.token, false);

      synchronized (lock) {
        pendingWrites.remove();
      }
    }
  }

  @Override
  public void onClosed(DataStream stream) {

    handler.post(new Runnable() {
      @Override
      public void run() {
        // Unlike disconnect, a remote close passes true, so the read listener gets onEnd and
        // closeListener is told.
        closed = true;

        notifyClosed(true);
      }
    });
  }

  @Override
  public void onConnected(DataStream stream) {
    Log2.log("IceConnection", "connected");

    handler.post(new Runnable() {
      @Override
      public void run() {
        connectListener.onConnect(IceConnection.this);

        // Cleared after use so the connection no longer holds the listener.
        connectListener = null;
      }
    });
  }

  @Override
  public void onDataReadable(final DataStream stream) {
    Log2.log("IceConnection", "data readable");

    handler.post(new Runnable() {
      @Override
      public void run() {
        readStream(stream);
      }
    });
  }

  @Override
  public void onDataWritable(final DataStream stream) {
    Log2.log("IceConnection", "data writable");

    handler.post(new Runnable() {
      @Override
      public void run() {
        writePending(stream);
      }
    });
  }

  public interface ConnectListener {

    void onConnect(IceConnection connection);
  }

  public class PendingWrite {

    public final ByteBuffer buffer;
    public final Object token;
    public final BaseConnection.WriteCallback callback;

    public PendingWrite(ByteBuffer buffer, Object token, BaseConnection.WriteCallback callback) {
      this.buffer = buffer;
      this.token = token;
      this.callback = callback;
    }
  }
}
