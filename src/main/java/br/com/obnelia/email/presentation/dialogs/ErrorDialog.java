/*
 * Error dialog built as a DialogFragment: newInstance stores the message in the arguments, and
 * onCreateDialog shows it with a single OK button that calls the listener, if set, and then
 * dismisses. Each dialog creation also writes an error log entry. show adds the fragment with
 * commitAllowingStateLoss so it does not throw after state is saved.
 */
package br.com.obnelia.email.presentation.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import br.com.obnelia.tools.log.model.business.UOLLog;

/**
 * Dialog window to display an error message, with a 'OK' button
 */
public final class ErrorDialog extends DialogFragment {

    private static final String TAG = "ErrorDialog";

    private static final String MESSAGE_KEY = "error_message_key";

    /**
     * Package-private so DialogManager can assign it; it is not kept in the arguments, so a
     * recreated dialog has none.
     */
    ErrorListener listener;

    public static ErrorDialog newInstance(String message) {
        ErrorDialog errorDialog = new ErrorDialog();
        Bundle args = new Bundle();
        args.putString(MESSAGE_KEY, message);
        errorDialog.setArguments(args);
        return errorDialog;
    }

    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Read from the arguments rather than a field, so the text survives the framework
        // recreating the fragment.
        String message = getArguments().getString(MESSAGE_KEY);
        builder.setMessage(message);

        builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (listener != null) {
                    listener.onAcknowledged();
                }
                dismiss();
            }
        });

        // Log extra information
        UOLLog.errorWithException(TAG, "Showing error dialog: " + message, new Exception());

        return builder.create();
    }

    private void setListener(ErrorListener listener) {
        this.listener = listener;
    }

    public interface ErrorListener {
        void onAcknowledged();
    }
}
