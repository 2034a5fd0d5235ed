/*
 * Asks whether to save changes, using a fixed title, message and Yes/No labels, and reports the
 * answer to the host activity. newInstance stores what and itemId, onCreate copies them into
 * fields, and onAttach binds the activity as SaveChangesListener. Yes calls onSave and No calls
 * onDiscard, both with what and itemId. No onDismiss override exists, so back or an outside touch
 * produces no callback at all.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.slv.smarthome.R;

public class SaveChangesDialog extends DialogFragment {
    public SaveChangesListener listener;
    public int what;
    public int itemId;

    /**
     * Uses the listener bound in onAttach and the fields filled in onCreate.
     */
    public DialogInterface.OnClickListener saveClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            listener.onSave(what, itemId);
        }
    };
    public DialogInterface.OnClickListener discardClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            listener.onDiscard(what, itemId);
        }
    };

    public static SaveChangesDialog newInstance(int what, int itemId) {
        Bundle args = new Bundle();
        args.putInt("what", what);
        args.putInt("id", itemId);
        SaveChangesDialog fragment = new SaveChangesDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override // androidx.fragment.app.DialogFragment
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof SaveChangesListener) {
            listener = (SaveChangesListener) activity;
            return;
        }
        throw new RuntimeException("Activity " + activity.getClass().getSimpleName() + " must implement interface DialogDiscardChanges.Listener");
    }

    @Override // androidx.fragment.app.DialogFragment
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Without arguments, for example when the fragment is built directly rather than by
        // newInstance, what and itemId stay at their field default of 0.
        if (args != null) {
            what = args.getInt("what", 0);
            itemId = args.getInt("id", 0);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(R.string.save_changes_question_title);
        builder.setMessage(R.string.save_changes_question);
        builder.setPositiveButton(R.string.yes, saveClickListener);
        builder.setNegativeButton(R.string.no, discardClickListener);
        return builder.create();
    }

    /**
     * The two parameters receive what and itemId, in that order.
     */
    public interface SaveChangesListener {
        void onSave(int i, int i2);

        void onDiscard(int i, int i2);
    }
}
