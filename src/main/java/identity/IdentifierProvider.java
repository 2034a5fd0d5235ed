package identity;

import s3.i_2;

/**
 * Gives the id directly, as a task, or through change callbacks.
 */
public interface IdentifierProvider {

  String getId();

  i_2<String> getIdTask();

  void addIdListener(IdListener listener);

  interface IdListener {

    void onIdChanged(String value);
  }
}
