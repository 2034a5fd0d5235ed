/*
 * Shows a prompt for a numeric PIN of at most four digits and reports the result to the host
 * activity through PinEntryListener. The activity becomes the listener when the fragment attaches.
 * OK sets submitted and passes on the typed text. Any other way out of the dialog ends in
 * onDismiss, which reports a cancel unless submitted is set or the activity is being recreated for
 * a configuration change.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.slv.smarthome.R;

public class PinEntryDialog extends DialogFragment
{

    /** Interface that owning activity must implement to be notified when a PIN code is given or the user cancels */
    public interface PinEntryListener {
        void onPinCancelled();
        void onPinEntered(String pin);
    }
    public PinEntryListener listener;
    /**
     * Set by the OK handler before its callback, so the dismiss that follows is not also reported
     * as a cancel.
     */
    public boolean submitted;


    /** Use this factory method to create a PinEntryDialog instance to use your activity */
    public static PinEntryDialog newInstance()
    {
        return new PinEntryDialog();
    }
    public PinEntryDialog()
    {
    }


    @Override
    public void onAttach(Activity activity)
    {
        // Throws a RuntimeException when the host cannot receive results, so onDismiss and the OK
        // handler can use listener without a null check.
        if (activity instanceof PinEntryListener) {
            listener = (PinEntryListener)activity;
        } else {
            throw new RuntimeException("Activity "+activity.getClass().getName()+" must implement interface PinEntryDialog.Listener");
        }
        super.onAttach(activity);
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        if (!submitted && !requireActivity().isChangingConfigurations())
            listener.onPinCancelled();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

        builder.setTitle(R.string.pin_code_title);
        builder.setMessage(R.string.pin_code_message);
        EditText input = new EditText(requireContext());
        input.setId(android.R.id.edit);
        input.setHint(R.string.pin_code_hint);
        input.setSingleLine();
        // Gives a digits-only keyboard. With the length filter below, the text handed to
        // onPinEntered has at most four characters, and it is empty if OK is pressed with nothing
        // typed.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        InputFilter.LengthFilter filter = new InputFilter.LengthFilter(4);
        input.setFilters(new InputFilter[] {filter});
        builder.setView(input);

        // Add the buttons
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String pin = input.getText().toString();
                submitted = true;
                listener.onPinEntered(pin);
            }
        });
        // No handler is needed because AlertDialog dismisses itself after a button press, so
        // onDismiss then sees submitted as false and calls onPinCancelled.
        builder.setNegativeButton(R.string.cancel, null);
        return builder.create();
    }
}
