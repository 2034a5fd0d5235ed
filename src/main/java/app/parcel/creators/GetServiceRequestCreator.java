/*
 * Rebuilds a GetServiceRequest from a SafeParcelable-format Parcel. It reads the object header to
 * learn where the object ends, then loops over tagged fields and stores each one by its id in a
 * local variable. Finally it passes all thirteen locals to the constructor. Any field the writer
 * left out stays null, 0 or false, so the constructor receives defaults for it.
 */
package app.parcel.creators;

import android.accounts.Account;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Scope;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class GetServiceRequestCreator implements Parcelable.Creator
{
    public final Object createFromParcel(Parcel parcel)
    {
        // This is the offset where the object ends, taken from its header, and the loop below
        // reads only up to it.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String calledByPackage = null;
        IBinder authenticatorIBinder = null;
        Scope[] authParams = null;
        Bundle extraParams = null;
        Account account = null;
        Feature[] features = null;
        Feature[] extraFeatures = null;
        int serviceId = 0;
        int protocolVersion = 0;
        int targetServiceId = 0;
        boolean disableGooglePlus = false;
        int moduleVersion = 0;
        boolean usePrivateModule = false;
        // Each pass consumes one whole field, header and value, so dataPosition moves forward
        // until it reaches end.
        while (parcel.dataPosition() < end)
        {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header))
            {
                case 1:
                    serviceId = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    protocolVersion = SafeParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    targetServiceId = SafeParcelReader.readInt(parcel, header);
                    break;
                case 4:
                    calledByPackage = SafeParcelReader.createString(parcel, header);
                    break;
                case 5:
                    authenticatorIBinder = SafeParcelReader.readIBinder(parcel, header);
                    break;
                case 6:
                    // Typed arrays are rebuilt entry by entry with the element type's CREATOR, and
                    // ids 10 and 11 below both decode with Feature.CREATOR.
                    authParams = SafeParcelReader.createTypedArray(parcel, header, Scope.CREATOR);
                    break;
                case 7:
                    extraParams = SafeParcelReader.createBundle(parcel, header);
                    break;
                case 8:
                    account = SafeParcelReader.createParcelable(parcel, header, Account.CREATOR);
                    break;
                // There is no case 9, so a field with that id, like any other unlisted id, falls
                // to the default branch and is skipped.
                case 10:
                    features = SafeParcelReader.createTypedArray(parcel, header, Feature.CREATOR);
                    break;
                case 11:
                    extraFeatures = SafeParcelReader.createTypedArray(parcel, header, Feature.CREATOR);
                    break;
                case 12:
                    disableGooglePlus = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 13:
                    moduleVersion = SafeParcelReader.readInt(parcel, header);
                    break;
                case 14:
                    usePrivateModule = SafeParcelReader.readBoolean(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        // The arguments follow field-id order with id 9 absent, and that order must match the
        // GetServiceRequest constructor's parameter list.
        return new GetServiceRequest(serviceId, protocolVersion, targetServiceId, calledByPackage, authenticatorIBinder, authParams, extraParams, account, features, extraFeatures, disableGooglePlus, moduleVersion, usePrivateModule);
    }

    public final Object[] newArray(int size)
    {
        return new GetServiceRequest[size];
    }
}
