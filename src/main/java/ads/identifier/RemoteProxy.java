package ads.identifier;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base proxy for binder transactions: the request parcel is always recycled,
 * the reply parcel is recycled on a runtime failure and otherwise handed to the caller.
 */
public class RemoteProxy implements IInterface {

    public final IBinder remote;
    public final String descriptor;

    public RemoteProxy(IBinder remote, String descriptor){
        this.remote = remote;
        this.descriptor = descriptor;
    }

    public final Parcel obtainRequestParcel(){
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

    /**
     * Always recycles data. Returns the reply for the caller to read and recycle, and recycles it
     * here only when a runtime exception escapes.
     */
    public final Parcel transactAndRead(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, data, reply, 0);
            // Turns an exception written by the remote side into a local throw before any reply
            // data is read.
            reply.readException();
        }catch(RuntimeException exception){
            reply.recycle();
            throw exception;
        }finally{
            data.recycle();
        }

        return reply;
    }

    @Override
    public IBinder asBinder(){
        return remote;
    }

}
