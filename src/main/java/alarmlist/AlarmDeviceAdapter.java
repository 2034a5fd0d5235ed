/*
 * Shows alarm devices as list rows, each with an icon and a text read from the current cursor row.
 * newView inflates a row and stores a ViewHolder in the row's tag, and bindView reads that tag
 * back, so every view passed to bindView must have been created by newView. The adapter starts
 * with no cursor, so it shows no rows until a cursor is supplied.
 */
package alarmlist;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.slv.smarthome.R;

import androidx.cursoradapter.widget.CursorAdapter;
import app.device2.IconMapper;

/**
 * Lists alarm devices from a cursor.
 */
public class AlarmDeviceAdapter extends CursorAdapter {

    /**
     * A null cursor and zero flags are passed, so the list stays empty until a cursor is swapped
     * in.
     */
    public AlarmDeviceAdapter(Context context) {
        super(context, null, 0);
        new SparseBooleanArray();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The tag was set in newView, so this cast only works on views that this adapter inflated.
        final ViewHolder holder = (ViewHolder) view.getTag();

        // Every row gets the same icon, whatever the cursor holds.
        holder.icon.setImageResource(IconMapper.deviceIconFor(260, 0));
        // Column index 1 of the current row supplies the text, which also serves as the icon's
        // content description.
        final String description = cursor.getString(1);
        holder.description.setText(description);
        holder.icon.setContentDescription(description);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = LayoutInflater.from(context)
                .inflate(R.layout.listentry_alarm_device_main, parent, false);
        // Storing the looked-up child views in the tag means bindView does not have to search for
        // them each time a row is reused.
        view.setTag(new ViewHolder(view));
        return view;
    }

    /**
     * Holds the icon and description views, which are found once for each inflated row.
     */
    public static class ViewHolder {
        public final ImageView icon;
        public final TextView description;

        public ViewHolder(View parentView) {
            icon = (ImageView) parentView.findViewById(R.id.list_item_alarm_device_icon);
            description = (TextView) parentView.findViewById(R.id.list_item_alarm_device_description);
            final TextView location = (TextView) parentView.findViewById(R.id.list_item_alarm_device_location);
        }
    }
}
