/*
 * Asks for an IP address in a dialog built from the dialog_ip_address layout, and reports the text
 * to the host activity. newInstance stores a tag and id that are echoed back. onAttach requires an
 * Activity that implements IpAddressListener, and onCreateDialog inflates the view and wires the
 * buttons. OK delivers the address through onIpAddressEntered, while every other dismissal reaches
 * onDismiss and reports onCancel2, except during activity recreation.
 */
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

public class IpAddressDialog extends DialogFragment {
    public IpAddressListener listener;
    public int tag;
    public int itemId;
    /**
     * True only after OK, so the dismissal that follows the click is not reported as a cancel.
     */
    public boolean actionTaken;
    /**
     * Bound in onCreateDialog and read in the OK handler; its text is passed unchanged to
     * onIpAddressEntered.
     */
    public TextView ipAddressView;

    public interface IpAddressListener {
        void onIpAddressEntered(int tag, int itemId, String address);
        void onCancel2(int tag);
    }

    public static IpAddressDialog newInstance(int tag, int id) {
        Bundle args = new Bundle();
        args.putInt("tag", tag);
        args.putInt("id", id);

        IpAddressDialog fragment = new IpAddressDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);

        // The Context variant of onAttach is used, so Preconditions.checkArgument checks that the
        // context is an Activity before the cast.
        Preconditions.checkArgument(context instanceof Activity);
        Activity activity = (Activity) context;

        if (activity instanceof IpAddressListener) {
            listener = (IpAddressListener) activity;
        } else {
            throw new RuntimeException("Activity " + activity.getClass().getName() + " must implement interface FacilityAddressDialog.Listener");
        }
    }

    @Override // androidx.fragment.app.DialogFragment
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // A dismissal caused by a configuration change is skipped because the restored dialog asks
        // again.
        if(!actionTaken && !requireActivity().isChangingConfigurations())
            listener.onCancel2(tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        tag = args.getInt("tag");
        itemId = args.getInt("id");

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_ip_address, null);
        ipAddressView = view.findViewById(R.id.dialog_ip_address_ip);
        builder.setView(view);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String addr = ipAddressView.getText().toString();
                actionTaken = true;
                listener.onIpAddressEntered(tag, itemId, addr);
            }
        });
        // Cancel only dismisses, so onDismiss reports onCancel2.
        builder.setNegativeButton(R.string.cancel, null);

        return builder.create();
    }
}
