/*
 * Runs each TCP connection on its own thread, which resolves the host, connects a non-blocking
 * SocketChannel and then runs a Selector loop that reads incoming data and drains queued writes.
 * Callers on other threads talk to that loop only through a SelectorHandle, which sets flags and
 * wakes the selector. The connect outcome and the final close are posted to an Android Handler, so
 * listeners run on that handler's thread. Cancelling works only until the posted connect runnable
 * has set ready; after that the connection has to be disconnected instead.
 */
package app.connection;

import android.os.Handler;

import logging.Log2;
import app.util.SocketAddressFactory;
import util.Preconditions;

import java.io.Closeable;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * A Connection implementation around a TCP socket from java.nio
 */
public class SocketConnection extends BaseConnection {
  /**
   * Lets the connection ask its event loop thread for changes; each call only records a request
   * and wakes the selector, and the loop acts on it on its next pass.
   */
  public interface SelectorHandle {
    /**
     * Enable asynchronous reading.
     */
    void enableRead();

    /**
     * Interrupt the select()
     */
    void wakeup();

    /**
     * Disconnect
     */
    void close();
  }

  public final SelectorHandle control;
  /**
   * Guards pending and connected, which are touched by both the caller threads and the event loop
   * thread.
   */
  public final Object lock = new Object();

  /**
   * A nested class for storing the attributes of a pending call to enqueue().
   */
  public class PendingWrite {
    /**
     * Written from position to limit by the event loop; the buffer counts as done once nothing
     * remains in it.
     */
    public final ByteBuffer buffer;
    public final Object attachment;
    public final WriteCallback callback;

    public PendingWrite(ByteBuffer buffer, Object attachment, WriteCallback callback) {
      this.buffer = buffer;
      this.attachment = attachment;
      this.callback = callback;
    }
  }
  /**
   * FIFO queue of writes; only the head entry is written, and it is removed once its buffer is
   * fully drained.
   */
  public final List<PendingWrite> pending = new LinkedList<>();
  /**
   * Becomes true when the event loop has finished, and isClosed() returns it; once true, enqueue()
   * fails new writes at once instead of queuing them.
   */
  public boolean connected = false;

  public SocketConnection(Handler handler, SelectorHandle control, CloseListener closeListener) {
    super(handler, closeListener);
    this.control = control;
  }

  public interface ConnectionListener {
    /**
     * Called when the connection attempt has failed.
     */
    void onConnectFailed();

    /**
     * Notify that a connection has been established.
     */
    void onConnected(SocketConnection connection);
  }

  /**
   * Unlike ConnectionListener, this variant receives the IOException that made the connect fail.
   */
  public interface ConnectListener {
    /**
     * Notify that the connection attempt has failed.
     */
    void onConnectFailed(IOException exception);

    /**
     * Notify that a connection has been established.
     */
    void onConnected(SocketConnection connection);
  }

  /**
   * Re-posts each result onto the handler, so callbacks run on that handler's thread; a failure is
   * passed on as listener.onConnectFailed() and the exception is dropped.
   */
  public static class HandlerConnectListener implements ConnectListener {
    public final Handler handler;
    public final ConnectionListener listener;

    public HandlerConnectListener(Handler handler, ConnectionListener listener) {
      this.handler = handler;
      this.listener = listener;
    }

    @Override
    public void onConnectFailed(final IOException exception) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          listener.onConnectFailed();
        }
      });
    }

    @Override
    public void onConnected(final SocketConnection connection) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          listener.onConnected(connection);
        }
      });
    }
  }

  /**
   * A background thread that implements an event loop for a SocketConnection.
   */
  public static class ConnectThread extends Thread {
    /**
     * A runtime exception that is thrown internally when the thread is cancelled.
     */
    public static class CancelledException extends RuntimeException {
      public CancelledException() {}
    }

    /**
     * An implementation of SelectorHandle that wakes particular actions using its
     * underlying Selector.
     */
    public static class SelectorSignal implements SelectorHandle {
      public final Selector selector;
      /**
       * Read interest is sticky: nothing ever sets this back to false.
       */
      public boolean readEnabled = false;
      public boolean closed = false;
      public final Object lock = new Object();

      public SelectorSignal(Selector selector) {
        this.selector = selector;
      }

      @Override
      public void enableRead() {
        synchronized (lock) {
          readEnabled = true;
          selector.wakeup();
        }
      }

      @Override
      public void wakeup() {
        synchronized (lock) {
          selector.wakeup();
        }
      }

      @Override
      public void close() {
        synchronized (lock) {
          closed = true;
          selector.wakeup();
        }
      }

      public boolean isReadEnabled() {
        synchronized (lock) {
          return readEnabled;
        }
      }

      public boolean isClosed() {
        synchronized (lock) {
          return closed;
        }
      }
    }

    public final Object lock = new Object();
    public final Handler handler;
    /**
     * Set by cancel() under lock; checked in the connect loop, and again on the handler thread
     * before the connection is handed out.
     */
    public boolean cancelled;
    public final SocketAddress address;
    public final String host;
    public final int port;
    public final CloseListener listener;
    public final ConnectListener connectListener;
    /**
     * Published under lock only after the cancelled check, so cancel() can wake a thread that is
     * blocked in select() while connecting.
     */
    public Selector selector = null;
    /**
     * Set on the handler thread just before onConnected; from then on cancel() refuses and returns
     * false.
     */
    public boolean ready;

    public ConnectThread(
        Handler handler,
        String host,
        int port,
        CloseListener closeListener,
        ConnectListener connectListener) {
      this.handler = handler;
      this.address = null;
      this.host = host;
      this.port = port;
      this.listener = closeListener;
      this.connectListener = connectListener;
    }

    public ConnectThread(
        Handler handler,
        SocketAddress address,
        CloseListener closeListener,
        ConnectListener connectListener) {
      this.handler = handler;
      this.address = address;
      this.port = 0;
      this.host = null;
      this.listener = closeListener;
      this.connectListener = connectListener;
    }

    /**
     * Cancels the connection attempt unless it has already been reported as connected.
     */
    public final boolean cancel() {
      // Without this check, a cancel that comes after onConnected would leave a connection that
      // the listener already holds.
      synchronized (lock) {
        if (ready) {
          // Connected etc
          return false;
        }

        cancelled = true;
        if (selector != null) {
          selector.wakeup();
        }
        return true;
      }
    }

    /**
     * Always returns true when it does not throw, so it can sit at the head of the connect loop's
     * condition.
     */
    public final boolean checkCancelled() {
      synchronized (lock) {
        if (cancelled) {
          throw new CancelledException();
        }
      }
      return true;
    }

    public static SocketAddress resolveAddress(String host, int port)
        throws UnknownHostException {
      InetAddress inetAddr = Inet4Address.getByName(host);
      return SocketAddressFactory.createSocketAddress(inetAddr, port);
    }

    @Override
    public void run() {
      // Names the thread after the target, e.g. "Connection to example.org:443" when no
      // SocketAddress was given.
      setName("Connection to " +
              (address != null ? address.toString() : host + ":" + port));

      Selector selector = null;
      SocketChannel channel = null;
      SelectionKey key = null;
      try {
        SocketAddress sockaddr;
        if (address != null) {
          sockaddr = address;
        } else {
          sockaddr = resolveAddress(host, port);
        }

        // The selector is opened before the cancelled check so that cancel() always has something
        // to wake once it is published.
        selector = Selector.open();

        synchronized (lock) {
          if (cancelled) {
            throw new CancelledException();
          }
          this.selector = selector;
        }
        channel = SocketChannel.open();
        channel.configureBlocking(false);
        key = channel.register(selector, SelectionKey.OP_CONNECT);
        channel.connect(sockaddr);
        // finishConnect() returns false while the handshake is still running; select() blocks
        // until OP_CONNECT is ready or cancel() wakes it, and then the cancelled flag is checked
        // again.
        while (checkCancelled() && !channel.finishConnect()) {
          selector.select();
        }
      } catch (IOException e) {
        // The channel or selector may still be null here, depending on where the failure happened,
        // which closeQuietly() allows for.
        Log2.error("Connection", "Connection failed: " + e.getMessage());
        closeQuietly(channel);
        closeQuietly(selector);
        final IOException failedCause = e;
        handler.post(new Runnable() {
          @Override
          public void run() {
            connectListener.onConnectFailed(failedCause);
          }
        });
        return;
      } catch (CancelledException e) {
        try {
          // On cancellation no listener is told; the thread simply ends.
          selector.close();
          return;
        } catch (IOException closeError) {
          // Closing the selector failed; continue with the connection
        }
      }

      final SelectorSignal signal = new SelectorSignal(selector);
      final SocketConnection connection = new SocketConnection(handler, signal, listener);
      Log2.error("Connection", "Connection established");
      // A cancel that lands between the connect and this runnable is caught here, and the new
      // connection is closed instead of being delivered.
      handler.post(new Runnable() {
        @Override
        public void run() {
          synchronized (lock) {
            if (cancelled) {
              connection.disconnect();
              return;
            }
            ready = true;
          }
          connectListener.onConnected(connection);
        }
      });

      // The two flags together tell a close requested through the handle apart from a peer
      // disconnect or an IOException.
      boolean closedLocally = false;
      boolean loopEnded = false;
      try {
        int interest = 0;
        while (true) {
          // Read interest is re-checked only until it is turned on; after that, interest keeps
          // OP_READ for the rest of the loop.
          if (interest == 0) {
            // Once read is enabled, it stays enabled for the duration of the connection.
            if (signal.isReadEnabled()) {
              interest |= SelectionKey.OP_READ;
            }
          }
          // OP_WRITE is added only while writes are queued, so select() does not keep returning
          // for a writable socket that has nothing to send.
          int ops = interest;
          if (connection.hasPendingWrites()) {
            ops |= SelectionKey.OP_WRITE;
          }
          key.interestOps(ops);

          // Returns when the socket is ready or when a handle call has woken it, for example
          // enqueue() waking it so that OP_WRITE gets added on the next pass.
          selector.select();

          if (signal.isClosed()) {
            closedLocally = true;
            break;
          }

          // A wakeup with the key not selected only means the interest has to be rebuilt, so the
          // loop starts again.
          if (!selector.selectedKeys().contains(key)) {
            // May be interrupted because of wake up (interesting op changed)
            continue;
          }

          // Masking with ops ignores ready states that were not asked for on this pass.
          int ready = ops & key.readyOps();
          if ((ready & SelectionKey.OP_READ) != 0) {
            if (!connection.read(channel)) {
              // The other end has disconnected.
              break;
            }
          }
          if ((ready & SelectionKey.OP_WRITE) != 0) {
            connection.write(channel);
          }
        }
        // Reached after a local close or a peer disconnect, but not after an IOException.
        loopEnded = true;
      } catch (IOException e) {
        Log2.error("Connection", "Connection: IO Exception: " + e.getMessage());
      } finally {
        // The channel and selector are closed before markConnected() fails the queued writes and
        // posts the close notice.
        closeQuietly(channel);
        closeQuietly(selector);
        // Only a close requested through the handle is reported as false
        connection.markConnected(!loopEnded || !closedLocally);
      }
    }
  }

  /**
   * Returns right away; the result arrives later through connectionListener on the thread of the
   * Handler made here.
   */
  public static Cancellable connect(
      final String host,
      final int port,
      CloseListener closeListener,
      ConnectionListener connectionListener) {
    Log2.debug("Connection", "Connect request to " + host + ":" + Integer.toString(port));

    // A no-argument Handler binds to the calling thread's Looper, so this must be called from a
    // thread that has one.
    Handler handler = new Handler();
    final ConnectThread thread = new ConnectThread(
        handler,
        host,
        port,
        closeListener,
        new HandlerConnectListener(handler, connectionListener));
    thread.start();

    return new Cancellable() {
      @Override
      public boolean cancel() {
        return thread.cancel();
      }
    };
  }

  /**
   * Same as connect(), but with an address that is already resolved, so no lookup is done on the
   * thread.
   */
  public static Cancellable connectAddress(
      SocketAddress socketAddress,
      CloseListener closeListener,
      ConnectionListener connectionListener) {
    Log2.debug("Connection", "Connect request to " + socketAddress.toString());

    Handler handler = new Handler();
    final ConnectThread thread = new ConnectThread(
        handler,
        socketAddress,
        closeListener,
        new HandlerConnectListener(handler, connectionListener));
    thread.start();

    return new Cancellable() {
      @Override
      public boolean cancel() {
        return thread.cancel();
      }
    };
  }

  @Override
  public void disconnect() {
    // Only asks the event loop to stop; the socket is closed and the close listener called later,
    // from the loop thread and the handler.
    control.close();
  }

  @Override
  public boolean isClosed() {
    synchronized (lock) {
      return connected;
    }
  }

  @Override
  public void enqueue(ByteBuffer buffer, Object attachment, WriteCallback callback) {
    // The decision is made under lock, but callbacks and wakeups run outside it.
    boolean dispatch = false;
    synchronized (lock) {
      if (connected) {
        dispatch = true;
      } else {
        pending.add(new PendingWrite(buffer, attachment, callback));
      }
    }
    // After the loop has ended, the write fails at once: onWritten gets failed=true and nothing is
    // queued.
    if (dispatch && callback != null) {
      callback.onWritten(buffer, attachment, true /* failed */);
    }
    if (!dispatch) {
      // Wakes the selector so the next pass sees the queued write and adds OP_WRITE.
      control.wakeup();
    }
  }

  @Override
  public void setReadListener(ReadListener listener) {
    super.setReadListener(listener);
    // Reading starts only once a listener is set, so no incoming data is dispatched before anyone
    // can take it.
    control.enableRead();
  }

  /**
   * Fails and removes all pending writes. Called when the connection is closed.
   */
  public final void completePending() {
    List<PendingWrite> list;
    synchronized (lock) {
      // The queue is copied and cleared under lock, and the copy is then walked, so each queued
      // write is failed exactly once.
      list = new ArrayList<>(pending);
      pending.clear();
    }
    for (PendingWrite write : list) {
      WriteCallback callback = write.callback;
      if (callback != null) {
        callback.onWritten(write.buffer, write.attachment, true /* failed */);
      }
    }
  }

  public final boolean read(SocketChannel channel) throws IOException {
    // A fresh 4096-byte buffer is used on each call, so one call reads at most 4096 bytes.
    ByteBuffer buffer = ByteBuffer.allocate(4096);
    ((Buffer) buffer).clear();
    // -1 means the peer has closed its side; returning false makes the event loop leave and close
    // the connection.
    if (channel.read(buffer) == -1) {
      Log2.debug("Connection", "Peer disconnect");
      return false;
    }
    ((Buffer) buffer).flip();
    // After flip(), position is 0 and limit is the byte count, e.g. 100 bytes read gives
    // remaining() == 100; a read of zero bytes dispatches nothing.
    if (buffer.remaining() > 0) {
      dispatchRead(buffer);
    }
    return true;
  }

  /**
   * Writes only the head of the queue, once per selector pass. Example: with 10 bytes remaining
   * and 6 accepted by the socket, 4 remain, so the entry stays at the head and is written again on
   * a later pass.
   */
  public final void write(SocketChannel channel) throws IOException {
    if (hasPendingWrites()) {
      // Note that peekPending() will keep returning the first event until it has
      // been removed with removePending()
      PendingWrite evt = peekPending();
      int count = evt.buffer.remaining();
      int written = channel.write(evt.buffer);
      Log2.debug("Connection", String.format(Locale.ENGLISH, "%d/%d bytes written", written, count));
      // The success callback fires only after the whole buffer has gone out, and it fires after
      // the entry has been removed.
      if (evt.buffer.remaining() == 0) {
        removePending();
        if (evt.callback != null) {
          evt.callback.onWritten(evt.buffer, evt.attachment, false /* failed */);
        }
      }
      // Trigger another selector wakeup if we have more pending data.
      if (hasPendingWrites()) {
        control.wakeup();
      }
    }
  }

  /**
   * Returns the next item in the pending list.
   */
  public final PendingWrite peekPending() {
    synchronized (lock) {
      // Throws if nothing is queued, so callers must check hasPendingWrites() first, as write()
      // does.
      Preconditions.checkState(!pending.isEmpty());
      return pending.get(0);
    }
  }

  /**
   * Removes the head without returning it; this is only called from write(), after peekPending()
   * has taken the same entry.
   */
  public final void removePending() {
    synchronized (lock) {
      pending.remove(0);
    }
  }

  /**
   * Returns true if any writes have been scheduled.
   */
  public final boolean hasPendingWrites() {
    synchronized (lock) {
      return pending.size() > 0;
    }
  }

  /**
   * Marks the connection as closed, fails any writes that are still pending and
   * notifies the close listener on the handler's thread.
   */
  public final void markConnected(final boolean closed) {
    // Setting connected before completePending() makes any enqueue() that comes later fail at once
    // instead of landing in a list that is no longer being drained.
    synchronized (lock) {
      connected = true;
      completePending();
    }
    // The close notice always goes through the handler, so the close listener runs on the same
    // thread as the connect callbacks.
    handler.post(new Runnable() {
      @Override
      public void run() {
        notifyClosed(closed);
      }
    });
  }

  /** Closes a channel or selector that may not have been opened; a failing close is ignored. */
  private static void closeQuietly(Closeable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (IOException ignored) {
      }
    }
  }
}
