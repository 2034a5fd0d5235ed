/*
 * Immutable record of every field of a service request, filled by one constructor call from the
 * parcel creator. Nothing here validates a value or supplies a default. All thirteen fields are
 * public and final, so a request can be read directly but not changed after construction.
 */
package app.parcel.creators;

import android.accounts.Account;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Scope;

/**
 * A request for a Play services service, as GetServiceRequestCreator reads it from a parcel.
 */
public final class GetServiceRequest {
    public final int serviceId;
    public final int protocolVersion;
    public final int targetServiceId;
    public final String calledByPackage;
    public final IBinder authenticatorIBinder;
    public final Scope[] authParams;
    public final Bundle extraParams;
    public final Account account;
    public final Feature[] features;
    public final Feature[] extraFeatures;
    public final boolean disableGooglePlus;
    public final int moduleVersion;
    public final boolean usePrivateModule;

    /**
     * The parameters come in the same order as the fields. The arrays, the Bundle, the Account and
     * the binder are stored by reference, so later changes their owner makes to them show through
     * here.
     */
    public GetServiceRequest(int serviceId, int protocolVersion, int targetServiceId, String calledByPackage,
            IBinder authenticatorIBinder, Scope[] authParams, Bundle extraParams, Account account,
            Feature[] features, Feature[] extraFeatures, boolean disableGooglePlus, int moduleVersion,
            boolean usePrivateModule) {
        this.serviceId = serviceId;
        this.protocolVersion = protocolVersion;
        this.targetServiceId = targetServiceId;
        this.calledByPackage = calledByPackage;
        this.authenticatorIBinder = authenticatorIBinder;
        this.authParams = authParams;
        this.extraParams = extraParams;
        this.account = account;
        this.features = features;
        this.extraFeatures = extraFeatures;
        this.disableGooglePlus = disableGooglePlus;
        this.moduleVersion = moduleVersion;
        this.usePrivateModule = usePrivateModule;
    }
}
