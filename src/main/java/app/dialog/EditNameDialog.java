/*
 * Asks for a single-line name in an EditText prefilled from the arguments, and reports it to the
 * host activity. newInstance stores the initial name, hint and title resource ids, plus a tag and
 * id that are echoed back. onAttach binds the activity as EditNameListener, and onCreateDialog
 * reads the arguments and builds the dialog. OK delivers the text through onNameEntered. Any other
 * dismissal, Cancel included, ends in onDismiss, which reports onCancel unless the activity is
 * only being recreated.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.slv.smarthome.R;

public class EditNameDialog extends DialogFragment {
    public EditNameListener listener;
    public int tag;
    public int itemId;
    /**
     * Set only by the OK handler, before the dialog is dismissed, so onDismiss does not also
     * report a cancel after a name was delivered.
     */
    public boolean actionTaken;

    public interface EditNameListener {
        void onNameEntered(int tag, int itemId, String name);
        void onCancel(int tag);
    }

    public static EditNameDialog newInstance(String name, int hintResId, int titleResId, int tag, int id) {
        Bundle args = new Bundle();
        args.putString("name", name);
        args.putInt("hint", hintResId);
        args.putInt("title", titleResId);
        args.putInt("tag", tag);
        args.putInt("id", id);

        EditNameDialog fragment = new EditNameDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override // androidx.fragment.app.DialogFragment
    public void onAttach(Activity activity) {
        // The listener is bound before super.onAttach; a host that does not implement
        // EditNameListener gets a RuntimeException.
        if (activity instanceof EditNameListener) {
            listener = (EditNameListener) activity;
        } else {
            throw new RuntimeException("Activity " + activity.getClass().getName() + " must implement interface EditNameDialog.Listener");
        }

        super.onAttach(activity);
    }

    @Override // androidx.fragment.app.DialogFragment
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // During a configuration change the dialog is dismissed and restored, so that dismissal is
        // not treated as the user cancelling.
        if(!actionTaken && !requireActivity().isChangingConfigurations())
            listener.onCancel(tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String name = args.getString("name");

        int hint = args.getInt("hint");
        int title = args.getInt("title");

        // tag and itemId are filled here rather than in onCreate; onDismiss and the OK handler
        // rely on this having run.
        tag = args.getInt("tag");
        itemId = args.getInt("id");

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(title);
        final EditText editText = new EditText(requireContext());
        // Giving the EditText an id lets its view state, including typed text, be saved and
        // restored with the dialog.
        editText.setId(android.R.id.edit);
        editText.setText(name);
        editText.setHint(hint);
        editText.setSingleLine();
        editText.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        builder.setView(editText);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = editText.getText().toString();
                actionTaken = true;
                listener.onNameEntered(tag, itemId, name);
            }
        });
        // Cancel has no handler of its own; it just dismisses, and onDismiss then reports onCancel
        // because actionTaken is still false.
        builder.setNegativeButton(R.string.cancel, null);

        return builder.create();
    }
}
