/*
 * Abstract base for a byte-stream connection. Subclasses implement disconnect, isClosed and
 * enqueue. Incoming data goes through dispatchRead to the single ReadListener. Closure is reported
 * through notifyClosed, which tells the reader first and then the close listener.
 */
package app.connection;

import android.os.Handler;

import java.nio.ByteBuffer;

public abstract class BaseConnection {

  public final CloseListener closeListener;
  public final Handler handler;
  public ReadListener readListener = null;

  public BaseConnection(Handler handler, CloseListener closeListener) {
    this.handler = handler;
    this.closeListener = closeListener;
  }

  public abstract void disconnect();

  public abstract boolean isClosed();

  public abstract void enqueue(ByteBuffer buffer, Object token, WriteCallback cb);

  public void dispatchRead(ByteBuffer data) {
    // There is no null check here, so a ReadListener must be set before any data arrives.
    readListener.onData(data);
  }

  /**
   * A false flag does nothing, so neither listener hears of the close.
   */
  public void notifyClosed(boolean flag) {
    if (flag) {
      if (readListener != null) {
        readListener.onEnd();
      }

      if (closeListener != null) {
        closeListener.onClosed(this);
      }
    }
  }

  public void setReadListener(ReadListener value) {
    readListener = value;
  }

  public interface Cancellable {

    boolean cancel();
  }

  public interface CloseListener {

    void onClosed(BaseConnection connection);
  }

  public interface ReadListener {

    void onData(ByteBuffer data);

    void onEnd();
  }

  public interface WriteCallback {

    void onWritten(ByteBuffer buffer, Object token, boolean flag);
  }
}
