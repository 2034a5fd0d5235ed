/*
 * A dialog fragment that reports failed requests. newInstance stores both flags in the argument
 * bundle, so they survive the fragment being recreated, and onCreateDialog reads them back to pick
 * the message.
 */
package dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.slv.smarthome.R;

/**
 * Tells that some or all of the requests of one round failed. With showErrors the message says
 * whether none or only some of them went through; without it a plain save failure is shown. A
 * single OK button only dismisses.
 */
public class FailureDialog extends DialogFragment {

  public static DialogFragment newInstance(boolean allFailed, boolean showErrors) {
    Bundle args = new Bundle();
    args.putBoolean("allFailed", allFailed);
    args.putBoolean("showErrors", showErrors);

    FailureDialog dialog = new FailureDialog();
    dialog.setArguments(args);
    return dialog;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Bundle args = requireArguments();
    // This is the default message, and allFailed only counts when showErrors is set. For example,
    // showErrors false with allFailed true still gives the save failure text.
    int message = R.string.save_changes_failed;
    if (args.getBoolean("showErrors"))
      message = args.getBoolean("allFailed") ? R.string.failure_all_requests : R.string.failure_some_requests;

    AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
    builder.setTitle(R.string.failure);
    builder.setMessage(message);
    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Dismissing through the fragment removes the fragment along with its dialog.
        FailureDialog.this.dismiss();
      }
    });
    return builder.create();
  }
}
