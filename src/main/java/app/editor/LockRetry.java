/*
 * Answers a lock-conflict offer: acceptance retries the refusing reply's lock id through
 * retryLock, and refusal ends the session through onAbort.
 */
package app.editor;

public class LockRetry implements ActionCallback {
  public final EditorSession session;

  public final int requestId;

  public LockRetry(EditorSession session, int requestId) {
    this.session = session;
    this.requestId = requestId;
  }

  @Override
  public void onSuccess() {
    session.retryLock(requestId);
  }

  @Override
  public void onFailure() {
    session.onAbort(requestId);
  }
}
