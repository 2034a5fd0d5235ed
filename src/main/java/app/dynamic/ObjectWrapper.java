package app.dynamic;

import android.os.IBinder;
import android.os.IInterface;

import androidx.annotation.RecentlyNonNull;

import app.ipc.BinderProxy;
import app.ipc.BinderStub;

public interface ObjectWrapper extends IInterface
{
    /**
     * Binder stub of {@link ObjectWrapper}, able to turn an {@link IBinder} into an
     * {@link ObjectWrapper}.
     */
    class ObjectWrapperStub extends BinderStub implements ObjectWrapper
    {
        public ObjectWrapperStub()
        {
            // This descriptor must equal the strings in asInterface and ObjectWrapperProxy, or
            // queryLocalInterface will not find the local object.
            super("com.google.android.gms.dynamic.IObjectWrapper");
        }

        /**
         * Casts an {@link IBinder} to {@link ObjectWrapper}.
         * @param binder binder to cast.
         * @return the local wrapper, or a proxy for a remote one.
         */
        public static @RecentlyNonNull ObjectWrapper asInterface(@RecentlyNonNull IBinder binder)
        {
            // A null binder yields null.
            if (binder == null)
            {
                return null;
            }
            final IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            // A binder in the same process returns its local object directly, with no proxy in
            // between.
            if (iInterface instanceof ObjectWrapper)
            {
                return (ObjectWrapper) iInterface;
            }
            else
            {
                // Any other binder gets a new ObjectWrapperProxy on each call; the proxy is not
                // cached.
                return new ObjectWrapperProxy(binder);
            }
        }

        /**
         * Proxy class for object wrapper stub.
         */
        public static final class ObjectWrapperProxy extends BinderProxy implements ObjectWrapper
        {
            /**
             * Creates a proxy for the given binder.
             */
            public ObjectWrapperProxy(IBinder binder)
            {
                super(binder, "com.google.android.gms.dynamic.IObjectWrapper");
            }
        }
    }
}
