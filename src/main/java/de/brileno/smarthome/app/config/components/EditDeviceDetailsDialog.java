/*
 * Asks the user for a single line of text, prefilled with the given name, and passes that text to
 * the hosting activity when OK is pressed. newInstance stores the name and a hint resource in the
 * argument bundle, onAttach requires the activity to implement EditDeviceDetailsListener, and
 * onCreateDialog builds an AlertDialog around a plain EditText. Cancel reports nothing.
 */
package de.brileno.smarthome.app.config.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.slv.smarthome.R;

/**
 * Provides an editor for simple textual attributes
 */
public class EditDeviceDetailsDialog extends DialogFragment {

    /**
     * Callback for the entered name
     */
    public static interface EditDeviceDetailsListener {
        /**
         * Called after the user has submitted some name
         * @param name the submitted name
         */
        void onNameEntered(String name);
    }

    public EditDeviceDetailsListener listener;

    /**
     * emptyHint is a string resource shown while the field is empty; -1 means no hint.
     */
    public static EditDeviceDetailsDialog newInstance(String name, int emptyHint) {
        Bundle bundle = new Bundle();
        bundle.putString("devicename", name);
        bundle.putInt("hint", emptyHint);

        EditDeviceDetailsDialog dialog = new EditDeviceDetailsDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        // The check runs before super.onAttach, so a host that does not implement the listener
        // fails before the fragment attaches.
        if (!(activity instanceof EditDeviceDetailsListener)) {
            throw new RuntimeException("Activity " + activity.getClass().getName() + " must implement interface EditDeviceDetailsDialog.Listener");
        }
        listener = (EditDeviceDetailsListener) activity;
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String name = args.getString("devicename");
        // -1 is also the fallback when the key is missing, which turns the hint off.
        int emptyHint = args.getInt("hint", -1);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.component_name);

        final EditText input = new EditText(requireActivity());
        // A fixed id lets the framework save and restore the typed text when the dialog is
        // recreated.
        input.setId(android.R.id.edit);
        input.setText(name);
        if (emptyHint != -1) {
            input.setHint(emptyHint);
        }
        input.setSingleLine();
        input.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        builder.setView(input);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String text = input.getText().toString();
                // The text is passed as typed and may be empty; the dialog closes itself after the
                // button click.
                listener.onNameEntered(text);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // nothing
            }
        });
        return builder.create();
    }
}
