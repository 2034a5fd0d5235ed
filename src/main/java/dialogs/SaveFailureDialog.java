package dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.slv.smarthome.R;

/**
 * Shows a failure title and save-failed message with a single OK button; tapping OK only calls
 * dismiss().
 */
public class SaveFailureDialog extends DialogFragment {

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

    builder.setTitle(R.string.failure);
    builder.setMessage(R.string.save_changes_failed);

    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        SaveFailureDialog.this.dismiss();
      }
    });

    return builder.create();
  }
}
