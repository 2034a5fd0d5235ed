/*
 * Mutable holder for the display settings of a dialog or list entry, plus an arbitrary typed
 * payload. The constructor gives every field a non-null or neutral start. Strings start empty,
 * both icons use the same drawable, numbers start at 0, flags start false and the payload starts
 * as null.
 */
package model.settings;

import com.slv.smarthome.R;

public class DialogConfig<T> {

    public String title;
    public String subtitle;
    public int iconResId;
    public int placeholderIconResId;
    public String hint;
    public T payload;
    public int count;
    public String tag;
    public int position;
    public boolean selected;
    public boolean dismissable;
    public String summary;

    public DialogConfig(){
        title = "";
        subtitle = "";
        iconResId = R.drawable.ic_environment_other;
        hint = "";
        payload = null;
        count = 0;
        summary = "";
        dismissable = false;
        position = 0;
        placeholderIconResId = R.drawable.ic_environment_other;
        tag = "";
        selected = false;
    }

}
