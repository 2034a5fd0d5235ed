/*
 * Exposes an identifier directly and as a Task, and tells registered listeners of each change.
 */
package identity;

import com.google.android.gms.tasks.Task;

public interface IdentifierProvider {

  String getId();

  Task<String> getIdTask();

  void addIdListener(IdListener listener);

  interface IdListener {

    void onIdChanged(String value);
  }
}
