/*
 * Feeds a list view with a flat list of devices, each followed by its applications, using two view
 * types and a view holder per type. setItems keeps only devices that have at least one application
 * with no location that has an output binding or is configured, then adds that device row and
 * those application rows. getView picks the device or application row builder by the item's type,
 * and each builder reuses a recycled row through its tag.
 */
package app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.slv.smarthome.R;

import java.util.LinkedList;
import java.util.List;

import app.inventory2.Inventory.Application2;
import app.inventory2.Inventory.Device;
import util.Preconditions;

public class ComponentListAdapter extends BaseAdapter {

    /**
     * Type 0 is a device row and type 1 an application row; these values double as the adapter's
     * view types.
     */
    public abstract static class ListItem {
        public abstract int getItemType();
    }

    public static class AppItem extends ListItem {

        public final Application2 app;

        public AppItem(Application2 app) {
            this.app = app;
        }

        @Override
        public int getItemType() {
            return 1;
        }
    }

    public static class DeviceItem extends ListItem {

        public final Device device;

        public DeviceItem(Device device) {
            this.device = device;
        }

        @Override
        public int getItemType() {
            return 0;
        }
    }

    public class DeviceViewHolder {

        public final TextView nameView;

        public DeviceViewHolder(ViewGroup parent) {
            this.nameView = (TextView) parent.findViewById(R.id.name);
        }
    }

    public class AppViewHolder {

        public final TextView nameView;

        public final ImageView iconView;

        public AppViewHolder(ViewGroup parent) {
            this.nameView = (TextView) parent.findViewById(R.id.name);
            this.iconView = (ImageView) parent.findViewById(R.id.icon);
        }
    }

    public final LayoutInflater inflater;

    /**
     * Null until setItems runs; getCount treats null as empty, but the position-based methods
     * assume it is set.
     */
    public List<ListItem> items;

    public ComponentListAdapter(Context context) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * A recycled row must carry an AppViewHolder as its tag, which only rows inflated here do;
     * this holds because getItemViewType routes only type 1 rows here.
     */
    public final View getAppView(int position, View convertView,
                              ViewGroup parent) {

        ViewGroup root = null;
        AppViewHolder view = null;

        if (convertView != null) {
            root = (ViewGroup) convertView;
            view = (AppViewHolder) root.getTag();
            Preconditions.checkNotNull(view);
        } else {
            root = (ViewGroup) inflater.inflate(R.layout.listentry_selectcomp_app,
                    parent, false);
            view = new AppViewHolder(root);
            root.setTag(view);
        }

        AppItem item = (AppItem) getItem(position);

        view.nameView.setText(item.app.getDisplayName());
        view.iconView.setImageResource(item.app.getIconResource());

        return root;
    }

    /**
     * Returns the underlying data object for a device or an application.
     *
     * @param position The position of the item.
     * @return The underlying object.
     */
    public Object getRawItem(int position) {
        ListItem item = items.get(position);

        // Any other type returns null.
        if (item.getItemType() == 1) {
            return ((AppItem) item).app;
        }

        if (item.getItemType() == 0) {
            return ((DeviceItem) item).device;
        }

        return null;
    }

    public final View getDeviceView(int position, View convertView,
                                 ViewGroup parent) {
        ViewGroup root = null;
        DeviceViewHolder view = null;

        if (convertView != null) {
            root = (ViewGroup) convertView;
            view = (DeviceViewHolder) root.getTag();
            Preconditions.checkNotNull(view);
        } else {
            root = (ViewGroup) inflater.inflate(R.layout.listentry_selectcomp_device,
                    parent, false);
            view = new DeviceViewHolder(root);
            root.setTag(view);
        }

        DeviceItem item = (DeviceItem) getItem(position);

        view.nameView.setText(item.device.getName());

        return root;
    }

    @Override
    public ListItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Example: a device with applications A (no location, configured), B (has a location,
     * configured) and C (no location, neither) yields a device row then A only. A device whose
     * only application is B yields no rows.
     */
    public void setItems(List<Device> devices) {
        items = new LinkedList<ListItem>();
        
        for (Device d : devices) {
            boolean blocked = true;
            
            /*
             * A device is only listed if it has at least one application
             * without a location that has an output binding or is configured.
             */
            for (Application2 a : d.applications) {
                if (a.hasOutputBinding() || a.isConfigured()) {
                    if (a.location == null) {
                        blocked = false;
                        break;
                    }
                }
            }
            
            if (blocked) {
                continue;
            }

            items.add(new DeviceItem(d));

            for (Application2 a : d.applications) {
                if (a.location == null) {
                    if (a.hasOutputBinding() || a.isConfigured()) {
                        items.add(new AppItem(a));
                    }
                }
            }
        }

        // Replaces the whole list each time, so the view refreshes from the new positions.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getItemType();
    }

    @Override
    public int getViewTypeCount() {
        // Must cover the type values 0 and 1 that getItemType returns, since list views require
        // types below this count.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Any type besides 0 and 1 falls through to null.
        int itemType = getItemViewType(position);

        if (itemType == 0)
            return getDeviceView(position, convertView, parent);
        if (itemType == 1)
            return getAppView(position, convertView, parent);

        return null;
    }
}
