/*
 * Builds a dialog that stacks every control widget of one device under a heading per widget, and
 * undoes the widget bindings when the dialog closes. onAttach pulls the device, the column mode
 * and the dialog opener from the hosting activity, which must implement ClusterHost. onCreateView
 * gathers the device's control items plus its service item and lays them out either in a
 * GridLayout or in a LinearLayout, depending on which the layout resource provides. Each widget
 * view is remembered with its factory in entries, so onDismiss can hand the views back to their
 * factories.
 */
package de.brileno.smarthome.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.gridlayout.widget.GridLayout;

import app.cluster.ControlItem;
import app.cluster.ControlItem.ControlViewFactory;
import app.cluster.ControlItem.ControlViewFactory.ViewState;
import events.Device;

import com.slv.smarthome.R;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ExtendedClusterDialog extends DialogFragment {
    private Device device;
    private boolean doubleColumn;
    private boolean usesLinearLayout;
    /**
     * Filled by the build methods for each control view actually created, and read in onDismiss;
     * views for which createView returned null are not recorded.
     */
    private List<ClusterEntry> entries;
    private ControlItem.DialogOpener listener;

    public ExtendedClusterDialog() {
        entries = new LinkedList<ClusterEntry>();
    }

    private static class ClusterEntry {

        private final ControlViewFactory factory;
        private final View view;

        public ClusterEntry(View view, ControlViewFactory factory) {
            this.view = view;
            this.factory = factory;
        }

        /**
         * Hands the view back to its factory's bindView when the dialog goes away.
         */
        void unbind() {
            factory.bindView(view);
        }
    }

    /**
     * Contract for the activity that shows this dialog; onAttach casts the activity to it, so any
     * other host fails there with a ClassCastException.
     */
    public interface ClusterHost {
        ControlItem.DialogOpener getListener();

        boolean isDoubleColumn();

        Device getDevice();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Read here because onAttach runs before onCreateView, which needs the device for the
        // title and the list of controls.
        ClusterHost ch = (ClusterHost) activity;
        this.device = ch.getDevice();
        this.doubleColumn = ch.isDoubleColumn();
        this.listener = ch.getListener();
    }

    /**
     * Vertical layout: for each item a padded heading, a divider, the control view, and a closing
     * divider only between items, not after the last one.
     */
    private void buildLinearClusters(final Context context, final LayoutInflater inflater, final LinearLayout layout, final List<ControlItem> vListsForAll) {
        LinearLayout.LayoutParams layoutParamsForTextView;
        for (int j = 0, len = vListsForAll.size(); j < len; j++) {
            ControlItem vListItem = vListsForAll.get(j);
            ControlViewFactory acv = vListItem.getViewFactory();

            // Header
            final TextView textView = (TextView) inflater.inflate(R.layout.clustercontrolex_clustername, layout, false);

            layoutParamsForTextView = (LinearLayout.LayoutParams) textView.getLayoutParams();

            textView.setLayoutParams(layoutParamsForTextView);
            textView.setPadding(20, 20, 20, 20);
            textView.setText(vListItem.getLayoutId());
            layout.addView(textView);

            //Divider line below heading
            View v = new View(context);
            v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
            v.setBackgroundResource(R.drawable.list_divider);
            layout.addView(v);

            ViewState vs = new ViewState();
            final View cv = acv.createView(this.listener, inflater, layout, vs, doubleColumn);
            if (cv != null) {
                entries.add(new ClusterEntry(cv, acv));

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) cv.getLayoutParams();
                // Views returned without layout params get MATCH_PARENT in both directions, so the
                // width tweak below has params to change.
                if (layoutParams == null) {
                    layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    cv.setLayoutParams(layoutParams);
                }

                // The factory reports through the ViewState whether the view should take the full
                // row width.
                if (vs.selected) {
                    layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                }

                layout.addView(cv);
            }

            // Adds a divider only if another item follows, e.g. three items give dividers after
            // the first and second only.
            if (j + 1 < len) {
                v = new View(context);
                v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
                v.setBackgroundResource(R.drawable.list_divider);
                layout.addView(v);
            }
        }
    }

    /**
     * Grid layout in three columns: heading in column 0, vertical divider in column 1, control in
     * column 2, with a full-width horizontal divider row between items. Each item takes one row
     * and each gap one more, so n items need 2n - 1 rows. Trace for n = 3: rowSlots 6, row count
     * 5; item rows 0, 2 and 4, dividers at rows 1 and 3; after the third item index is 5, and 5 <
     * 4 fails, so no divider follows it.
     */
    private void buildGridClusters(final Context context, final LayoutInflater inflater, final GridLayout layout, final List<ControlItem> vListsForAll) {
        int index = 0;
        int rowSlots = vListsForAll.size() * 2;
        layout.setRowCount(rowSlots - 1);
        for (ControlItem vListItem : vListsForAll) {
            ControlViewFactory acv = vListItem.getViewFactory();

            //Heading of vList Item
            final TextView textView = (TextView) inflater.inflate(R.layout.clustercontrolex_clustername, layout, false);

            GridLayout.LayoutParams layoutParamsForTextView = (GridLayout.LayoutParams) textView.getLayoutParams();
            layoutParamsForTextView.rowSpec = GridLayout.spec(index);
            layoutParamsForTextView.columnSpec = GridLayout.spec(0);

            textView.setLayoutParams(layoutParamsForTextView);
            textView.setPadding(20, 20, 20, 20);
            textView.setText(vListItem.getLayoutId());
            layout.addView(textView);

            ViewState vs = new ViewState();
            final View cv = acv.createView(this.listener, inflater, layout, vs, doubleColumn);
            if (cv != null) {
                this.entries.add(new ClusterEntry(cv, acv));

                GridLayout.LayoutParams gridLayoutParam = (GridLayout.LayoutParams) cv.getLayoutParams();
                if (gridLayoutParam == null) {
                    gridLayoutParam = new GridLayout.LayoutParams();
                    cv.setLayoutParams(gridLayoutParam);
                }

                // FILL alignment stretches a selected control across its cell; other controls keep
                // their natural size.
                if (vs.selected) {
                    GridLayout.Alignment alignment = GridLayout.FILL;
                    gridLayoutParam.rowSpec = GridLayout.spec(index, alignment);
                    gridLayoutParam.columnSpec = GridLayout.spec(2, alignment);
                } else {
                    gridLayoutParam.rowSpec = GridLayout.spec(index);
                    gridLayoutParam.columnSpec = GridLayout.spec(2);
                }

                layout.addView(cv);
            }

            //Vertical Divider
            final View dividerView = new View(context);
            GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
            layoutParams.width = 1;
            // FILL makes the one-pixel divider span the full height of the item's row.
            layoutParams.rowSpec = GridLayout.spec(index, GridLayout.FILL);
            layoutParams.columnSpec = GridLayout.spec(1);
            dividerView.setLayoutParams(layoutParams);
            dividerView.setBackgroundColor(context.getResources().getColor(R.color.separator));
            layout.addView(dividerView);

            index++;

            //Horizontal Divider
            if (index < rowSlots - 2) {
                View v = new View(context);
                v.setBackgroundResource(R.drawable.list_divider);

                GridLayout.LayoutParams dividerLayoutParam = new GridLayout.LayoutParams();
                dividerLayoutParam.width = GridLayout.LayoutParams.MATCH_PARENT;
                dividerLayoutParam.height = 2;
                dividerLayoutParam.rowSpec = GridLayout.spec(index);
                // Start at column 0 with span 3, so the line crosses heading, divider and control
                // columns.
                dividerLayoutParam.columnSpec = GridLayout.spec(0, 3);
                v.setLayoutParams(dividerLayoutParam);

                layout.addView(v);
                index++;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the device fetched in onAttach for the dialog title.
        requireDialog().setTitle(device.getTitle());

        final Context context = inflater.getContext();
        ScrollView content = (ScrollView) inflater.inflate(R.layout.extended_clustercontrol, container, false);

        ViewGroup entryContainer = (ViewGroup) content.findViewById(R.id.entries);
        entryContainer.setBackgroundResource(R.color.backgroundDark);

        Set<Short> endpoints = device.getEndpoints();
        List<ControlItem> vListsForAll = new LinkedList<ControlItem>();
        // Asks the device for the control item at each index from 0 up to the endpoint count and
        // skips null results.
        for (int i = 0; i < endpoints.size(); i++) {
            ControlItem vListItem = device.getControlItem(i);
            if (vListItem != null) {
                vListsForAll.add(vListItem);
            }
        }

        // The service item, if any, always comes after the endpoint controls.
        ControlItem vListItemForService = device.getServiceItem();
        if (vListItemForService != null) {
            vListsForAll.add(vListItemForService);
        }

        if (entryContainer instanceof GridLayout) {
            this.buildGridClusters(context, inflater, (GridLayout) entryContainer, vListsForAll);
        } else if (entryContainer instanceof LinearLayout) {
            // Remembered so onStart can size the dialog window, which the grid variant does not
            // need.
            usesLinearLayout = true;
            this.buildLinearClusters(context, inflater, (LinearLayout) entryContainer, vListsForAll);
        } else {
            throw new RuntimeException("Extended CC: Unsupported ViwwGroup: " + entryContainer.getClass().getName());
        }
        return content;
    }

    @Override
    public void onStart() {
        if (usesLinearLayout) {
            // The linear variant gets 90% of the screen width, e.g. 972 px on a 1080 px display,
            // and a height that wraps its content.
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
            requireDialog().getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        super.onStart();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs for each view created in onCreateView, giving every factory its view back.
        for (ClusterEntry ce : entries) {
            ce.unbind();
        }
    }

}
