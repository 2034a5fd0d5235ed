/*
 * Client-side binder stub for IEventHandler: each method packs its arguments into a request
 * parcel, runs a numbered transaction through BinderProxy and reads the reply.
 */
package app.analytics2;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.ipc.BinderProxy;

public final class EventHandlerProxy extends BinderProxy implements IEventHandler {
    public EventHandlerProxy(IBinder binder) {
        super(binder, "com.google.android.gms.measurement.api.internal.IEventHandlerProxy");
    }

    @Override
    public void sendEvent(String origin, String name, Bundle params, long timestamp) throws RemoteException {
        // Writes origin, name, params and timestamp under transaction code 1, and the receiving
        // side must read them in this same order; the reply holds nothing that is used, so it is
        // recycled at once.
        Parcel request = obtainRequest();
        request.writeString(origin);
        request.writeString(name);
        ParcelUtil.writeParcelable(request, params);
        request.writeLong(timestamp);
        transactAndRead(1, request).recycle();
    }

    @Override
    public int getVersion() throws RemoteException {
        Parcel request = obtainRequest();
        Parcel reply = transactAndRead(2, request);
        int r = reply.readInt();
        reply.recycle();
        return r;
    }
}
