/*
 * Shows a confirmation alert whose title, message and button labels all come from resource ids
 * stored in the arguments, and reports the answer to the host activity. The factory methods pack
 * every value into the Bundle. onAttach takes the activity as the ConfirmListener, onCreate copies
 * what and itemId back into fields, and onCreateDialog builds the AlertDialog from the remaining
 * values. Either button calls onChoice with true or false plus what and itemId, so one activity
 * can tell apart several dialogs that share the listener.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class ConfirmDialog extends DialogFragment {
    /**
     * Set in onAttach and used by both button handlers, so a click before attach would have no
     * target.
     */
    public ConfirmListener listener;
    /**
     * Echoed back unchanged in onChoice so the host can tell which question was answered; -1 when
     * the argument is absent.
     */
    public int what;
    public int itemId;

    public interface ConfirmListener {
        void onChoice(boolean x, int what, int itemId);
    }

    public DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            listener.onChoice(true, what, itemId);
        }
    };

    public DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            listener.onChoice(false, what, itemId);
        }
    };

    public static ConfirmDialog newInstance(int what, int itemId, int title, int message, int positiveButton, int negativeButton) {
        // The null varargs array leaves out the "args" key, so the message resource is shown
        // without formatting.
        return newInstanceWithArgs(what, itemId, title, message, positiveButton, negativeButton, null);
    }

    public static ConfirmDialog newInstanceWithArgs(int what, int itemId, int title, int message, int positiveButton, int negativeButton, String... args) {
        Bundle args2 = new Bundle();
        args2.putInt("what", what);
        args2.putInt("id", itemId);
        args2.putInt("title", title);
        args2.putInt("message", message);
        args2.putInt("positive", positiveButton);
        args2.putInt("negative", negativeButton);
        // The key is only written for real format arguments, because onCreateDialog takes its
        // absence to mean plain setMessage.
        if (args != null) {
            args2.putStringArray("args", args);
        }
        ConfirmDialog fragment = new ConfirmDialog();
        fragment.setArguments(args2);
        return fragment;
    }

    @Override // androidx.fragment.app.DialogFragment
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ConfirmListener; any other host makes attachment fail
        // with a RuntimeException.
        if (activity instanceof ConfirmListener) {
            listener = (ConfirmListener) activity;
            return;
        }
        throw new RuntimeException("Activity " + activity.getClass().getSimpleName() + " must implement interface DialogDiscardChanges.Listener");
    }

    @Override // androidx.fragment.app.DialogFragment
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        this.what = args.getInt("what", -1);
        this.itemId = args.getInt("id", -1);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        Bundle args = getArguments();
        int titleId = args.getInt("title", -1);
        int messageId = args.getInt("message", -1);
        int positiveId = args.getInt("positive", -1);
        int negativeId = args.getInt("negative", -1);
        String[] messageArgs = args.getStringArray("args");
        // Callers pass -1 for any part they want left out; here a -1 title means no title is set.
        if (titleId != -1) {
            builder.setTitle(titleId);
        }
        if (messageId != -1) {
            if (messageArgs == null) {
                builder.setMessage(messageId);
            } else {
                // The message resource is used as a format string, e.g. "Delete %s?" with args
                // {"Lamp"} gives "Delete Lamp?".
                builder.setMessage(String.format(getString(messageId), messageArgs));
            }
        }
        if (positiveId != -1) {
            // With a -1 label that button is not added, so that choice can never reach onChoice.
            builder.setPositiveButton(positiveId, this.positiveListener);
        }
        if (negativeId != -1) {
            builder.setNegativeButton(negativeId, this.negativeListener);
        }
        return builder.create();
    }
}
