/*
 * Both calls cross a binder and can fail with RemoteException; sendEvent carries the origin, name,
 * parameters and a timestamp.
 */
package app.analytics2;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Receives measurement events across a binder.
 */
public interface IEventHandler extends IInterface {
    void sendEvent(String origin, String name, Bundle params, long timestamp) throws RemoteException;

    int getVersion() throws RemoteException;
}
