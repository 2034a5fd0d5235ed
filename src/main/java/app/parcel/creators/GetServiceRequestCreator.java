package app.parcel.creators;

import android.accounts.Account;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Scope;

import app.parcel.feature.Feature;
import app.parcel.reader.ParcelUtils;

public final class GetServiceRequestCreator implements Parcelable.Creator
{
    public final Object createFromParcel(Parcel parcel)
    {
        int end = ParcelUtils.readObjectHeader(parcel);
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
        // Fields may arrive in any order. Absent ones keep the defaults above, and a repeated ID
        // overwrites the earlier value.
        while (parcel.dataPosition() < end)
        {
            int header = ParcelUtils.readHeader(parcel);
            // ID 9 has no case, so it is skipped like any unknown ID.
            switch (ParcelUtils.getFieldId(header))
            {
                case 1:
                    serviceId = ParcelUtils.readInt(parcel, header);
                    break;
                case 2:
                    protocolVersion = ParcelUtils.readInt(parcel, header);
                    break;
                case 3:
                    targetServiceId = ParcelUtils.readInt(parcel, header);
                    break;
                case 4:
                    calledByPackage = ParcelUtils.readString(parcel, header);
                    break;
                case 5:
                    authenticatorIBinder = ParcelUtils.readIBinder(parcel, header);
                    break;
                case 6:
                    // Array elements are rebuilt with Scope's own creator. Features below use
                    // Feature's creator the same way.
                    authParams = ParcelUtils.readTypedArray(parcel, header, Scope.CREATOR);
                    break;
                case 7:
                    extraParams = ParcelUtils.readBundle(parcel, header);
                    break;
                case 8:
                    account = ParcelUtils.readParcelable(parcel, header, Account.CREATOR);
                    break;
                case 10:
                    features = ParcelUtils.readTypedArray(parcel, header, Feature.CREATOR);
                    break;
                case 11:
                    extraFeatures = ParcelUtils.readTypedArray(parcel, header, Feature.CREATOR);
                    break;
                case 12:
                    disableGooglePlus = ParcelUtils.readBoolean(parcel, header);
                    break;
                case 13:
                    moduleVersion = ParcelUtils.readInt(parcel, header);
                    break;
                case 14:
                    usePrivateModule = ParcelUtils.readBoolean(parcel, header);
                    break;
                default:
                    // Skipping by header keeps reading in step when a writer adds fields this
                    // reader does not know.
                    ParcelUtils.skipField(parcel, header);
                    break;
            }
        }
        ParcelUtils.ensureAtEnd(parcel, end);
        // Arguments are passed in field ID order: serviceId (1) first, usePrivateModule (14) last.
        return new GetServiceRequest(serviceId, protocolVersion, targetServiceId, calledByPackage, authenticatorIBinder, authParams, extraParams, account, features, extraFeatures, disableGooglePlus, moduleVersion, usePrivateModule);
    }

    public final Object[] newArray(int size)
    {
        return new GetServiceRequest[size];
    }
}
