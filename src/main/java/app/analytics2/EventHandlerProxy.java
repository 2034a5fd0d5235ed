package app.analytics2;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

public final class EventHandlerProxy extends BindingTargetDialog implements IEventHandler {
    public EventHandlerProxy(IBinder binder) {
        super(binder, "com.google.android.gms.measurement.api.internal.IEventHandlerProxy");
    }

    @Override
    public void sendEvent(String origin, String name, Bundle params, long timestamp) {
        Parcel request = obtainRequest();
        request.writeString(origin);
        request.writeString(name);
        ParcelUtil.writeParcelable(request, params);
        request.writeLong(timestamp);
        transact(1, request);
    }

    @Override
    public int getVersion() {
        Parcel request = obtainRequest();
        Parcel reply = transactForReply(2, request);
        int r = reply.readInt();
        reply.recycle();
        return r;
    }
}
