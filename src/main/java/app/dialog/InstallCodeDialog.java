package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.slv.smarthome.R;

import util.Preconditions;

public class InstallCodeDialog extends DialogFragment
{
    /**
     * The key is named "tag" but holds the tag value given to newInstance, not a title.
     */
    private static final String ARG_TITLE = "tag";
    private static final String ARG_ID = "id";

    /** Interface that the owning activity must implement to receive the entered code or to be notified when the dialog is dismissed without being completed */
    public interface InstallCodeListener
    {
        /** We've finished with having an installation code entered, passing in the tag, the id, the serial and the entered code */
        void onInstallCodeEntered(int tag, int id, String serial, String installCode);
        /** The Install Code Dialog has been dismissed without the user completing it */
        void onDismissed(int tag);
    }
    /**
     * Set in onAttach. onDismiss and the OK handler use it without a null check, so the dialog
     * only works attached to an activity implementing the listener.
     */
    public InstallCodeListener listener;
    public int tag;
    public int facilityId;
    /**
     * Set before the OK callback runs, so the dismissal that follows does not also report
     * onDismissed.
     */
    public boolean submitted;
    public TextView serialView;
    public TextView installCodeView;

    /** Use this factory method to create an InstallCodeDialog instance to use in your activity */
    public static InstallCodeDialog newInstance(int tag, int id)
    {
        // Values go in the arguments Bundle rather than fields so they survive the fragment being
        // recreated. This is also why the empty constructor must stay.
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, tag);
        args.putInt(ARG_ID, id);
        InstallCodeDialog fragment = new InstallCodeDialog();
        fragment.setArguments(args);
        return fragment;
    }
    public InstallCodeDialog() {}

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Fails at attach time, not on the first button press, when the host is not an Activity
        // implementing the listener.
        Preconditions.checkArgument(context instanceof Activity);
        Activity activity = (Activity) context;
        if (activity instanceof InstallCodeListener) {
            listener = (InstallCodeListener)activity;
        } else {
            throw new RuntimeException("Activity "+activity.getClass().getName()+" must implement interface FacilityAddressDialog.Listener");
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // Cancel, back and outside touches all end here with submitted false. Exactly one of the
        // two callbacks fires per showing.
        if (!submitted && !requireActivity().isChangingConfigurations()) listener.onDismissed(tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        super.onCreateDialog(savedInstanceState);
        Bundle args = getArguments();
        // Read back from the arguments each time the dialog is built, so a recreated fragment has
        // the same tag and id.
        tag = args.getInt(ARG_TITLE);
        facilityId = args.getInt(ARG_ID);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_install_code, null);
        serialView = (TextView)view.findViewById(R.id.dialog_install_code_serial);
        installCodeView = (TextView)view.findViewById(R.id.dialog_install_code_installCode);

        builder.setView(view)
            // Set up the buttons
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String serial = serialView.getText().toString();
                    String installCode = installCodeView.getText().toString();
                    submitted = true;
                    listener.onInstallCodeEntered(tag, facilityId, serial, installCode);
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Submitted stays false on this path, so onDismiss reports onDismissed.
                    InstallCodeDialog.this.requireDialog().cancel();
                }
            });
        return builder.create();
    }
}
