/*
 * Rebuilds a FieldSet from a SafeParcelable-format Parcel by walking its tagged fields up to the
 * end offset in the object header, then passing the collected values to the FieldSet constructor.
 * The id in each field header picks which local is filled, and fields that are absent keep their
 * defaults of null, false or 0.
 */
package app.parcel.creators;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.RootTelemetryConfiguration;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class FieldSetCreator implements Parcelable.Creator
{
    public final Object createFromParcel(Parcel parcel)
    {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        RootTelemetryConfiguration parcelItem = null;
        boolean isForward = false;
        boolean hasMirror = false;
        int[] values = null;
        int cameraConfigId = 0;
        // Ids outside 1 to 5 are skipped by their size rather than rejected, so a parcel carrying
        // extra fields still reads.
        while (parcel.dataPosition() < end)
        {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    parcelItem = SafeParcelReader.createParcelable(parcel, header, RootTelemetryConfiguration.CREATOR);
                    break;
                case 2:
                    isForward = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 3:
                    hasMirror = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 4:
                    values = SafeParcelReader.createIntArray(parcel, header);
                    break;
                case 5:
                    cameraConfigId = SafeParcelReader.readInt(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Checks that the loop stopped exactly at the end offset from the object header before the
        // result is built.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new FieldSet(parcelItem, isForward, hasMirror, values, cameraConfigId);
    }

    /**
     * Supplies a typed array for the Parcelable.Creator contract, with every entry starting as
     * null.
     */
    public final Object[] newArray(int size)
    {
        return new FieldSet[size];
    }
}
