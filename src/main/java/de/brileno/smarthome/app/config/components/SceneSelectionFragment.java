/*
 * Shows a dialog that asks for one scene per title, in order, from the host activity's scenes plus
 * a leading "no scene" row. onAttach takes the activity as Callbacks and fills the adapter.
 * onCreate reads the title resource ids from the arguments and sizes the result array. Each list
 * click goes through advanceWithScene, which fills the current slot and moves on. When the last
 * slot is filled, the whole array goes to the listener and the dialog closes. onSaveInstanceState
 * keeps the step and the picks, so a recreated dialog resumes mid-sequence.
 */
package de.brileno.smarthome.app.config.components;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.slv.smarthome.R;

import app.ui.adapters.HeaderAdapter;
import app.control.SceneTarget;
import app.inventory2.Inventory.Scene;

import java.util.ArrayList;
import java.util.List;

public class SceneSelectionFragment extends DialogFragment {

    public interface Callbacks {
        List<Scene> getScenes();

        void onScenesSelected(SceneTarget[] scenes);
    }

    public Callbacks listener;

    public int[] titles;
    public HeaderAdapter<Scene> sceneAdapter;
    public SceneTarget[] selectedScenes;
    public int index;

    public static SceneSelectionFragment newInstance(int[] titles) {
        Bundle args = new Bundle();
        args.putIntArray("titles", titles);
        SceneSelectionFragment fragment = new SceneSelectionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores the pick for the current step and advances. For example, with three titles the first
     * two clicks fill slots 0 and 1 and retitle the dialog to titles[1] and then titles[2]. The
     * third click fills slot 2, index becomes 3, which equals the length, and the callback fires.
     * Picking the "no scene" row leaves its slot null.
     */
    public final void advanceWithScene(Scene scene) {
        selectedScenes[index] = scene == null ? null : new SceneTarget(scene);
        index++;
        if (index == selectedScenes.length) {
            listener.onScenesSelected(selectedScenes);
            dismiss();
        } else {
            getDialog().setTitle(titles[index]);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement Callbacks.
        listener = (Callbacks) activity;

        sceneAdapter = new HeaderAdapter<Scene>(activity) {
            @Override
            public void initHolder(ViewGroup parent, ViewHolder holder) {
                holder.icon.setImageResource(R.drawable.ic_scenes);
                holder.description.setVisibility(View.GONE);
                holder.dragHandle.setVisibility(View.GONE);
            }

            @Override
            public void bindView(int position, Scene item, ViewHolder holder) {
                // A null item is the "no scene" placeholder inserted at position 0 in onAttach.
                if (item == null) {
                    holder.header.setText(R.string.noScene);
                } else {
                    holder.header.setText(item.name);
                }
            }
        };

        // Copies the list first, so that inserting the placeholder does not change the list the
        // listener returned.
        List<Scene> scenes = new ArrayList<>(listener.getScenes());
        // the first entry stands for "no scene"
        scenes.add(0, null);
        sceneAdapter.setItems(scenes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        titles = getArguments().getIntArray("titles");
        // Makes one slot per title, so the number of titles decides how many scenes are asked for.
        selectedScenes = new SceneTarget[titles.length];

        if (savedInstanceState != null) {
            Parcelable[] parcelables = savedInstanceState.getParcelableArray("scenes");
            // Restores slots in order and assumes the saved array is no longer than titles.
            for (int i = 0; i < parcelables.length; i++) {
                selectedScenes[i] = (SceneTarget) parcelables[i];
            }
            index = savedInstanceState.getInt("index");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listview = new ListView(inflater.getContext());
        listview.setSelector(R.drawable.listselector);
        listview.setAdapter(sceneAdapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Scene item = sceneAdapter.getItem(position);
                advanceWithScene(item);
            }
        });
        return listview;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("index", index);
        outState.putParcelableArray("scenes", selectedScenes);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Dialog d = getDialog();
        // index may have been restored to a later step, so the title shows the step reached before
        // recreation.
        d.setTitle(titles[index]);
        d.setCancelable(true);
    }
}
