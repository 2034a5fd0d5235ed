/*
 * Lists the scenes of the current project and recalls a scene when its row is tapped. loadData
 * fills sceneAdapter from networkModel's project; releaseData keeps nothing to free. A tap looks
 * up the scene at the tapped position and sends a request carrying only the scene id through the
 * main dispatcher. The reply is parsed as a ByteValue and handed to recallCallback, which ignores
 * it, so the user sees no outcome of the recall.
 */
package de.brileno.smarthome.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.connection.RequestProcessor;
import app.device2.ServiceLocator;
import app.inventory.BaseActivity;
import app.inventory2.Inventory;
import app.ui.adapters.HeaderAdapter;

import com.slv.smarthome.R;

import net.renvatec.ByteValue;
import net.renvatec.IntRequest;

public class RecallScenes extends BaseActivity {

    public HeaderAdapter<Inventory.Scene> sceneAdapter;

    @Override
    public void releaseData() {
    }

    @Override
    public void loadData() {
        // Relies on onCreate having already created sceneAdapter.
        sceneAdapter.setItems(networkModel.getProject().getScenes());
    }

    public final void recallScene(final Inventory.Scene scene) {
        final RequestProcessor dispatcherUtil = ServiceLocator.getMainDispatcher();
        // The context argument is null because the callback does not use it.
        dispatcherUtil.sendTyped(new IntRequest(scene.id), null, ByteValue.PARSER, recallCallback);
    }

    public final RequestProcessor.CompletionCallback<ByteValue> recallCallback = new RequestProcessor.CompletionCallback<ByteValue>() {

        @Override
        public void onComplete(final RequestProcessor.RequestStatus status, final int requestId, final Object context, final ByteValue response) {
            // the result of a scene recall is not evaluated
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setLayout(R.layout.listview);

        // Rows show only the scene name and a fixed scenes icon. initHolder hides the description
        // and drag handle once per holder, and bindView then only sets the name.
        sceneAdapter = new HeaderAdapter<Inventory.Scene>(this) {

            @Override
            public void initHolder(final ViewGroup parent, final ViewHolder holder) {
                holder.description.setVisibility(View.GONE);
                holder.dragHandle.setVisibility(View.GONE);

                holder.icon.setImageResource(R.drawable.ic_scenes);
            }

            @Override
            public void bindView(final int position, final Inventory.Scene scene, final ViewHolder holder) {
                holder.header.setText(scene.name);
            }
        };

        final ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setAdapter(sceneAdapter);
        listView.setOnItemClickListener(sceneClickListener);

        // This placeholder replaces the list while the project has no scenes.
        final TextView placeholder = (TextView) findViewById(android.R.id.empty);
        placeholder.setText(R.string.listview_empty_scenes);
        listView.setEmptyView(placeholder);
    }

    public final AdapterView.OnItemClickListener sceneClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(final AdapterView<?> arg0, final View view, final int position, final long id) {
            // The tapped position is used directly as the adapter index to find the scene.
            final Inventory.Scene scene = sceneAdapter.getItem(position);
            recallScene(scene);
        }

    };
}
