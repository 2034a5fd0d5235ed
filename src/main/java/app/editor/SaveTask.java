/*
 * Tracks one save from EditorSession.save and reports its outcome once through onFinished. The
 * session calls finish with the reply, progress events set ticked and responded and supply the
 * loaded inventory, and cancel arrives when the lock is gone or released.
 */
package app.editor;

import app.inventory2.Inventory;
import util.Preconditions;

public class SaveTask implements StreamListener {
  public final EditorSession session;
  public final Object data;

  public Inventory result;

  public boolean success;

  public boolean saveStarted;

  public boolean cancelled;

  public boolean responded;

  public boolean ticked;

  public SaveTask(EditorSession session, Object data) {
    this.session = session;
    this.data = data;
  }

  public void cancel() {
    cancelled = true;
    tryFinish();
  }

  public void finish(boolean success) {
    saveStarted = true;
    this.success = success;
    tryFinish();
  }

  @Override
  public void onAck(long bytes) {

  }

  @Override
  public void onReceived(long bytes) {
    ticked = true;
  }

  @Override
  public void onLoaded(Inventory inventory) {
    responded = true;
    result = inventory;
    tryFinish();
  }

  /**
   * Nothing is reported until finish runs. A failure reports at once with a null result, while a
   * success waits for both cancel and a loaded inventory, in either order.
   */
  public final void tryFinish() {
    Preconditions.checkSame(session.saveTask, this);
    if (!saveStarted || !cancelled && success) {
      return;
    }
    if (result != null || !success) {
      session.sink.onFinished(success, result, data);
      session.saveTask = null;
      session.progressListener = null;
      session.ui.hide();
    }
  }
}
