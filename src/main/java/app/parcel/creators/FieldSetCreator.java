package app.parcel.creators;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.reader.ParcelUtils;

public final class FieldSetCreator implements Parcelable.Creator
{
    public final Object createFromParcel(Parcel parcel)
    {
        // Returns the position where this object's fields end. The loop stops there.
        int end = ParcelUtils.readObjectHeader(parcel);
        ParcelItem parcelItem = null;
        boolean isForward = false;
        boolean hasMirror = false;
        int[] values = null;
        int cameraConfigId = 0;
        // Fields may arrive in any order. Absent ones keep the defaults null, false and 0, and a
        // repeated ID overwrites the earlier value.
        while (parcel.dataPosition() < end)
        {
            int header = ParcelUtils.readHeader(parcel);
            switch (ParcelUtils.getFieldId(header)) {
                case 1:
                    parcelItem = ParcelUtils.readParcelable(parcel, header, ParcelItem.CREATOR);
                    break;
                case 2:
                    isForward = ParcelUtils.readBoolean(parcel, header);
                    break;
                case 3:
                    hasMirror = ParcelUtils.readBoolean(parcel, header);
                    break;
                case 4:
                    values = ParcelUtils.readIntArray(parcel, header);
                    break;
                case 5:
                    cameraConfigId = ParcelUtils.readInt(parcel, header);
                    break;
                default:
                    // Unknown IDs are skipped by their header, so extra fields from a newer writer
                    // do not break reading.
                    ParcelUtils.skipField(parcel, header);
                    break;
            }
        }
        ParcelUtils.ensureAtEnd(parcel, end);
        return new FieldSet(parcelItem, isForward, hasMirror, values, cameraConfigId);
    }

    public final Object[] newArray(int size)
    {
        return new FieldSet[size];
    }
}
