/*
 * Client-side binder proxy that turns the two advertising-ID calls into transactions on a remote
 * IBinder under the service's interface descriptor. Each call takes a request parcel already
 * stamped with the interface token, sends it through the base class's transactAndRead, reads one
 * value from the reply and recycles it.
 */
package ads.identifier;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AdvertisingIdServiceProxy extends RemoteProxy implements AdvertisingIdService {

    public AdvertisingIdServiceProxy(IBinder remote){
        super(remote, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }


    @Override
    public final boolean isLimitAdTrackingEnabled(boolean flag) throws RemoteException {
        Parcel data = obtainRequestParcel();
        ParcelUtils.writeBoolean(data, true);
        // Code 2 selects the flag query. transactAndRead has already recycled the request parcel,
        // so only the reply is released here.
        Parcel reply = transactAndRead(2, data);
        boolean value = ParcelUtils.readBoolean(reply);
        reply.recycle();
        return value;
    }

    @Override
    public final String getId() throws RemoteException {
        Parcel data = obtainRequestParcel();
        Parcel reply = transactAndRead(1, data);
        String info = reply.readString();
        reply.recycle();
        return info;
    }
}
