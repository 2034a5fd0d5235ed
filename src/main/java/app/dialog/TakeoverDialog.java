/*
 * Asks whether to take over a lock held by another device, whose name is inserted into the
 * question text. newInstance stores the device name, onCreate reads it back, and onAttach casts
 * the host activity to TakeoverListener. Takeover calls onTakeover and Cancel calls onCancel. Both
 * set actionTaken so that onDismiss, which also runs after a button click, does not report a
 * second cancel.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.slv.smarthome.R;

public class TakeoverDialog extends DialogFragment {
    public TakeoverListener listener;
    /**
     * Null when the "device" argument is missing, in which case String.format shows it as "null".
     */
    public String deviceName;
    public boolean actionTaken;

    public interface TakeoverListener {
        void onTakeover();
        void onCancel();
    }

    public static TakeoverDialog newInstance(String deviceName) {
        Bundle args = new Bundle();
        args.putString("device", deviceName);
        TakeoverDialog fragment = new TakeoverDialog();
        fragment.setArguments(args);

        return fragment;
    }

    @Override // androidx.fragment.app.DialogFragment
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Unlike the other dialogs there is no instanceof check, so a host that is not a
        // TakeoverListener fails here with ClassCastException.
        listener = (TakeoverListener)activity;
    }

    @Override // androidx.fragment.app.DialogFragment
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceName = getArguments().getString("device");
    }

    /**
     * A dismissal without a button press, such as back or an outside touch, is reported as
     * onCancel. The button handlers set actionTaken so they do not report twice. The dismissal of an
     * activity being recreated is no answer: the restored dialog asks again.
     */
    @Override // androidx.fragment.app.DialogFragment
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if(!actionTaken && !requireActivity().isChangingConfigurations())
            listener.onCancel();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(R.string.lock_takeover_title);
        // The name fills the format slot of lock_takeover_question, e.g. "Take over the lock from
        // %s?" with "Tablet" gives "Take over the lock from Tablet?".
        builder.setMessage(String.format(getString(R.string.lock_takeover_question), deviceName));
        builder.setPositiveButton(R.string.takeover, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Set before the listener call because the dismissal follows the click and reads
                // this flag.
                actionTaken = true;
                listener.onTakeover();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                actionTaken = true;
                listener.onCancel();
            }
        });

        return builder.create();
    }
}
