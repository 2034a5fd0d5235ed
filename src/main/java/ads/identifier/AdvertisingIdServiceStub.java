/*
 * Server-side base for the advertising-ID binder interface; subclasses supply the two calls.
 * asInterface is the entry point that turns a raw IBinder into an AdvertisingIdService.
 */
package ads.identifier;

import android.os.IBinder;
import android.os.IInterface;

import app.ipc.BinderStub;

public abstract class AdvertisingIdServiceStub extends BinderStub implements AdvertisingIdService {

    public AdvertisingIdServiceStub(){
        super("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    public static AdvertisingIdService asInterface(IBinder binder){
        if(binder == null){
            return null;
        }

        // A non-null local interface means the binder's implementation is available to this
        // process, so it is returned directly; anything else is wrapped in a proxy that marshals
        // the calls.
        IInterface service = binder.queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        if(service != null && (service instanceof AdvertisingIdService)){
            return (AdvertisingIdService) service;
        }else{
            return new AdvertisingIdServiceProxy(binder);
        }
    }


}
