// Stands in for the data-binding adapters (androidx.databinding:databinding-adapters is not
// served): the value of a NumberPicker, one way and two way.
package androidx.databinding.adapters;

import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;

import androidx.databinding.InverseBindingListener;

public class NumberPickerBindingAdapter {

    /** Sets the value only when it differs, so the write-back of a two-way binding doesn't loop. */
    public static void setValue(NumberPicker view, int value) {
        if (view.getValue() != value) {
            view.setValue(value);
        }
    }

    /** Sets a listener that hands each change on to listener and tells attrChange of it. */
    public static void setListeners(NumberPicker view, final OnValueChangeListener listener,
            final InverseBindingListener attrChange) {
        if (attrChange == null) {
            view.setOnValueChangedListener(listener);
        } else {
            view.setOnValueChangedListener(new OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    if (listener != null) {
                        listener.onValueChange(picker, oldVal, newVal);
                    }
                    attrChange.onChange();
                }
            });
        }
    }
}
