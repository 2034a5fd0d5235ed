/*
 * Both sides must use these helpers, so that each boolean takes exactly one int slot in the
 * parcel.
 */
package ads.identifier;

import android.os.Parcel;

/**
 * Booleans in binder parcels, written as an int: 1 for true, 0 for false.
 */
public final class ParcelUtils {

    public static void writeBoolean(Parcel parcel, boolean value){
        parcel.writeInt(value ? 1 : 0);
    }

    public static boolean readBoolean(Parcel parcel){
        // Any non-zero int counts as true, so a value of 2 written by other code also reads back
        // as true.
        return parcel.readInt() != 0;
    }
}
