/*
 * Abstract reader and writer of fields addressed by integer id. Reading moves to a field with
 * readField and then makes one typed read. Writing opens a field with setOutputField, writes one
 * value and ends the field with closeField. Nested objects go through createSubParcel. The three
 * caches are passed in rather than created, so a parent and the sub-parcels made from it can fill
 * the same maps.
 */
package app.parcel.versioned;

import android.os.Parcelable;

import androidx.collection.ArrayMap;

import java.lang.reflect.Method;

/**
 * Reads and writes numbered fields; a subclass gives the backing format. The caches are shared
 * with every sub-parcel made from this one.
 */
public abstract class VersionedParcel {
    /**
     * Maps are keyed by name and stored exactly as given; the constructor makes no copy, which is
     * what lets several parcels share one cache.
     */
    public final ArrayMap<String, Method> readCache;
    public final ArrayMap<String, Method> writeCache;
    public final ArrayMap<String, Class> parcelizerCache;

    public VersionedParcel(ArrayMap<String, Method> readCache, ArrayMap<String, Method> writeCache,
            ArrayMap<String, Class> parcelizerCache) {
        this.readCache = readCache;
        this.writeCache = writeCache;
        this.parcelizerCache = parcelizerCache;
    }

    /** Moves to the field with this id; false when the input has no such field. */
    public abstract boolean readField(int fieldId);

    public abstract byte[] readByteArray();

    public abstract <T extends Parcelable> T readParcelable();

    public abstract CharSequence readCharSequence();

    public abstract int readInt();

    public abstract boolean readBoolean();

    public abstract String readString();

    /** Starts the field with this id; what is written next belongs to it. */
    public abstract void setOutputField(int fieldId);

    public abstract void writeInt(int value);

    public abstract void writeBoolean(boolean val);

    public abstract void writeString(String val);

    public abstract void writeCharSequence(CharSequence val);

    public abstract void writeParcelable(Parcelable val);

    /** A parcel over the current field's data, for a nested object. */
    public abstract VersionedParcel createSubParcel();

    public abstract void writeByteArray(byte[] val);

    /** Ends the field being written. */
    public abstract void closeField();
}
