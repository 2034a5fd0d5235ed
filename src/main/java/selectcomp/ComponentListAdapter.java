/*
 * List adapter that shows one row per Application2 with its name and icon. setItems swaps in the
 * list and notifies the view. getView inflates a row only when there is none to reuse, keeps its
 * child views in a ViewHolder stored as the row's tag, and refills them on each reuse.
 */
package selectcomp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.slv.smarthome.R;

import java.util.List;

import app.inventory2.Inventory.Application2;
import util.Preconditions;

public class ComponentListAdapter extends BaseAdapter {

    public final LayoutInflater inflater;
    /**
     * Null until setItems is called, and getCount then reports 0, so no row asks getItem for data.
     * The list is held as given, so later changes to it show only after setItems or another
     * notify.
     */
    public List<Application2> items;

    public ComponentListAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override public Application2 getItem(int position) {
        return items.get(position);
    }

    /**
     * Ids are positions, so they are not stable when the list changes.
     */
    @Override public long getItemId(int position) {
        return position;
    }

    public void setItems(List<Application2> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override public View getView(int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        final ViewGroup cell;
        if (view != null) {
            cell = (ViewGroup)view;
            holder = (ViewHolder)cell.getTag();
            Preconditions.checkNotNull(holder);
        } else {
            // attachToRoot is false because the list view attaches the row itself.
            cell = (ViewGroup)inflater.inflate(R.layout.listentry_selectcomp_app, parent, false);
            holder = new ViewHolder(cell);
            cell.setTag(holder);
        }

        final Application2 application = getItem(position);
        holder.nameView.setText(application.getName());
        holder.iconView.setImageResource(application.getIconResource());

        return cell;
    }

    public class ViewHolder {
        public final TextView nameView;
        public final ImageView iconView;

        public ViewHolder(ViewGroup cell) {
            nameView = cell.findViewById(R.id.name);
            iconView = cell.findViewById(R.id.icon);
        }
    }
}
