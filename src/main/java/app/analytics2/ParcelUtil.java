/*
 * Writes optional Parcelables so a reader can tell null apart: it reads the int first and reads
 * the fields only when that int is 1.
 */
package app.analytics2;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelUtil {

    /**
     * A presence flag (0 for null, 1 otherwise) followed by the value's own fields.
     */
    public static void writeParcelable(Parcel parcel, Parcelable value) {
        if (value == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            // Flags 0 means the value is written as an argument, not as a return value.
            value.writeToParcel(parcel, 0);
        }
    }
}
