/*
 * Implements VersionedParcel over an Android Parcel, writing each field as a size int, an id int
 * and then the value. On write, setOutputField closes the previous field and reserves a size slot,
 * and closeField later fills that slot in. On read, readField hops between fields by their stored
 * sizes until it reaches the requested id. The read methods must then decode values in the order
 * they were written.
 */
package app.parcel.versioned;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import java.lang.reflect.Method;

import androidx.collection.ArrayMap;

/**
 * A VersionedParcel which uses a Parcel as the backing format.
 */
public class ParcelVersionedParcel extends VersionedParcel {
    /**
     * Maps a field id to the offset of its size slot, so closeField can return to it and write the
     * size.
     */
    public final SparseIntArray offsets = new SparseIntArray();
    public int currentFieldIndex = -1;
    public int position = 0;
    public int readFieldId = -1;
    public final Parcel parcel;
    public final int startOffset;
    public final int endOffset;
    public final String prefix;

    public ParcelVersionedParcel(Parcel p) {
        this(p, p.dataPosition(), p.dataSize(), "", new ArrayMap<>(), new ArrayMap<>(),
                new ArrayMap<>());
    }

    public ParcelVersionedParcel(
            Parcel p,
            int startOffset,
            int endOffset,
            String prefix,
            ArrayMap<String, Method> readCache,
            ArrayMap<String, Method> writeCache,
            ArrayMap<String, Class> parcelizerCache
    ) {
        super(readCache, writeCache, parcelizerCache);
        parcel = p;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        position = this.startOffset;
        this.prefix = prefix;
    }

    @Override
    public boolean readField(int fieldId) {
        while (position < endOffset) {
            if (readFieldId == fieldId) {
                return true;
            }
            // Stops when the last id read sorts after the requested one, comparing the two as
            // decimal strings, and leaves position unchanged so a later request resumes there.
            if (String.valueOf(readFieldId).compareTo(String.valueOf(fieldId)) > 0) {
                return false;
            }
            // The stored size includes the header, so position moves to the next header while
            // dataPosition stays just after the id, at the start of this field's value.
            parcel.setDataPosition(position);
            int size = parcel.readInt();
            readFieldId = parcel.readInt();
            position += size;
        }

        return readFieldId == fieldId;
    }

    @Override
    public byte[] readByteArray() {
        int length = parcel.readInt();
        // A negative length, which writeByteArray writes as -1 for null, reads back as null.
        if (length < 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        parcel.readByteArray(bytes);
        return bytes;
    }

    @Override
    public <T extends Parcelable> T readParcelable() {
        return (T) parcel.readParcelable(ParcelVersionedParcel.class.getClassLoader());
    }

    @Override
    public CharSequence readCharSequence() {
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
    }

    @Override
    public int readInt() {
        return parcel.readInt();
    }

    @Override
    public boolean readBoolean() {
        return parcel.readInt() != 0;
    }

    @Override
    public String readString() {
        return parcel.readString();
    }

    @Override
    public void setOutputField(int fieldId) {
        closeField();
        currentFieldIndex = fieldId;
        offsets.put(fieldId, parcel.dataPosition());
        writeInt(0); // Size placeholder
        writeInt(fieldId);
    }

    @Override
    public void writeInt(int value) {
        parcel.writeInt(value);
    }

    @Override
    public void writeBoolean(boolean val) {
        parcel.writeInt(val ? 1 : 0);
    }

    @Override
    public void writeString(String val) {
        parcel.writeString(val);
    }

    @Override
    public void writeCharSequence(CharSequence val) {
        TextUtils.writeToParcel(val, parcel, 0);
    }

    @Override
    public void writeParcelable(Parcelable val) {
        parcel.writeParcelable(val, 0);
    }

    @Override
    public VersionedParcel createSubParcel() {
        // The child parcel reads from the current data position up to the next field's header once
        // a field has been located, or up to this parcel's end otherwise.
        return new ParcelVersionedParcel(
                parcel,
                parcel.dataPosition(),
                position == startOffset ? endOffset : position,
                prefix + "  ",
                readCache,
                writeCache,
                parcelizerCache);
    }

    @Override
    public void writeByteArray(byte[] val) {
        if (val != null) {
            parcel.writeInt(val.length);
            parcel.writeByteArray(val);
        } else {
            parcel.writeInt(-1);
        }
    }

    @Override
    public void closeField() {
        // Write the size of the data just written into the slot reserved for the current field
        if (currentFieldIndex >= 0) {
            int pos = parcel.dataPosition();
            parcel.setDataPosition(offsets.get(currentFieldIndex));
            // The size runs from the slot to the current position, header included. For example, a
            // field holding one int gives 4 + 4 + 4 = 12, the step readField later adds to
            // position.
            parcel.writeInt(pos - offsets.get(currentFieldIndex));
            parcel.setDataPosition(pos);
        }
    }
}
