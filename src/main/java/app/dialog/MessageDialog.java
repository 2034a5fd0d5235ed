package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.slv.smarthome.R;

/**
 * Shows an optional title and message with a single OK button.
 */
public class MessageDialog extends DialogFragment
{
    private static final String TITLE_ARG = "title";
    private static final String MESSAGE_ARG = "message";

    public MessageDialog()
    {
    }

    /**
     * Create a dialog with a title string and a text message. To avoid title or text use -1
     * @return A new instance of MessageDialog
     */
    public static MessageDialog newInstance(int title, int message)
    {
        Bundle args = new Bundle();
        // Passing -1 leaves the key out entirely. getStringArgument then yields null, and that
        // part is not set on the builder.
        if (title != -1) args.putInt(TITLE_ARG, title);
        if (message != -1) args.putInt(MESSAGE_ARG, message);
        MessageDialog fragment = new MessageDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /** Get the message string as it will eventually be displayed */
    public String getMessage()
    {
        return getStringArgument(MESSAGE_ARG);
    }

    /** Extract a string either from a String argument or resource ID */
    public final String getStringArgument(String name)
    {
        String result = null;
        // A missing key or a value that is neither String nor Integer gives null.
        Object arg = getArguments().get(name);
        if (arg instanceof String)
        {
            result = (String)arg;
        } else if (arg instanceof Integer)
        {
            int resId = (Integer)arg;
            // -1 is also treated as absent when it was stored directly as a resource ID.
            if (resId != -1)
                result = requireContext().getString(resId);
        }
        return result;
    }

    /** Get the title string as it will eventually be displayed */
    public String getTitle()
    {
        return getStringArgument(TITLE_ARG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        String title = getTitle();
        String message = getMessage();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        // With both parts null the dialog shows only the OK button.
        if (title != null) builder.setTitle(title);
        if (message != null) builder.setMessage(message);
        // Add the buttons
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User touched the dialog's positive button
                MessageDialog.this.dismiss();
            }
        });
        return builder.create();
    }
}
