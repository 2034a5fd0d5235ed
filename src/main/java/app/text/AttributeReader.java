/*
 * Static helpers for reading a TextAppearance TypedArray: one resolves a colour state list through
 * MaterialResources, the other chooses which of two attribute indices to read.
 */
package app.text;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;

import com.google.android.material.resources.MaterialResources;

/**
 * Reads TextAppearance attributes that have two possible sources.
 */
public final class AttributeReader {

    public static ColorStateList getColorStateList(Context context, TypedArray attributes, int index) {
        return MaterialResources.getColorStateList(context, attributes, index);
    }

    /**
     * The preferred index when the style sets it, else the fallback index.
     */
    public static int getIndexWithValue(TypedArray attributes, int preferred, int fallback) {
        // For example, a style that sets only the fallback attribute yields fallback, and a style
        // that sets both yields preferred.
        return attributes.hasValue(preferred) ? preferred : fallback;
    }
}
