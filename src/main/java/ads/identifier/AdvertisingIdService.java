/*
 * Binder interface for an advertising-ID service: one call returns the ID, and another reports the
 * limit-ad-tracking flag.
 */
package ads.identifier;

import android.os.IInterface;
import android.os.RemoteException;

public interface AdvertisingIdService extends IInterface {
    public boolean isLimitAdTrackingEnabled(boolean flag) throws RemoteException;
    public String getId() throws RemoteException;
}
