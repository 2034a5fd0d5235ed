/*
 * Saved view state that carries the parent's saved state plus a map of named bundles, and can be
 * written to and rebuilt from a Parcel. writeToParcel writes the parent state, then the entry
 * count, then a key array, then a bundle array. The Parcel constructor reads them back in that
 * same order, so the two methods must be changed together. CREATOR is the entry point that
 * rebuilds an instance, forwarding a class loader when one is given.
 */
package savedstate;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SimpleArrayMap;
import androidx.customview.view.AbsSavedState;

/**
 * Saved state that carries its parent's saved state as well as a map of named bundles.
 */
public class ExtendableSavedState extends AbsSavedState {

    /**
     * Bundles keyed by name, written to the parcel after the parent's state.
     */
    public final SimpleArrayMap<String, Bundle> states;

    /**
     * The map starts empty, for callers to fill before the state is saved.
     */
    public ExtendableSavedState(Parcelable superState) {
        super(superState);
        states = new SimpleArrayMap<>();
    }

    /**
     * The reads must mirror writeToParcel: the parent state first, then the size, the keys, and
     * the bundles.
     */
    public ExtendableSavedState(Parcel source, ClassLoader loader) {
        super(source, loader);
        final int size = source.readInt();
        // readStringArray and readTypedArray fill arrays that the caller has already sized, so
        // size must equal the count that writeToParcel wrote.
        String[] keys = new String[size];
        source.readStringArray(keys);
        Bundle[] valuesArr = new Bundle[size];
        source.readTypedArray(valuesArr, Bundle.CREATOR);
        states = new SimpleArrayMap<>(size);
        // keys[i] pairs with valuesArr[i] because both arrays were written in the map's index
        // order.
        for (int i = 0; i < size; ++i) {
            states.put(keys[i], valuesArr[i]);
        }
    }

    @Override
    public String toString() {
        // The identity hash tells instances apart in log output.
        return "ExtendableSavedState{" +
                Integer.toHexString(System.identityHashCode(this)) +
                " states=" + states + "}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        final int size = states.size();
        dest.writeInt(size);
        // The map is copied into two parallel arrays by index, because the parcel is written with
        // arrays rather than with a map.
        String[] keys = new String[size];
        Bundle[] valuesArr = new Bundle[size];
        for (int i = 0; i < size; ++i) {
            keys[i] = states.keyAt(i);
            valuesArr[i] = states.valueAt(i);
        }
        dest.writeStringArray(keys);
        // Each bundle is written with flags of 0.
        dest.writeTypedArray(valuesArr, 0);
    }

    public static final Creator<ExtendableSavedState> CREATOR = new ClassLoaderCreator<ExtendableSavedState>() {
        @Override
        public ExtendableSavedState createFromParcel(Parcel in, ClassLoader loader) {
            return new ExtendableSavedState(in, loader);
        }

        @Override
        public ExtendableSavedState createFromParcel(Parcel in) {
            // null is passed as the class loader when the caller supplies none.
            return new ExtendableSavedState(in, null);
        }

        @Override
        public ExtendableSavedState[] newArray(int size) {
            // Lets the parcel machinery create arrays of this type.
            return new ExtendableSavedState[size];
        }
    };
}
