/*
 * Confirmation dialog built as a DialogFragment: the static factories put the message, an optional
 * title and optional button label resource ids into the arguments bundle, and onCreateDialog reads
 * them back to build an AlertDialog with two buttons. Absent label ids fall back to the platform
 * OK and Cancel strings. A click calls the public listener, if one is set, and then dismisses the
 * fragment.
 */
package br.com.obnelia.email.presentation.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import br.com.obnelia.bolmail.R;

/**
 * Dialog window to ask for a confirmation, with a positive and a negative button
 */
public final class ConfirmationDialog extends DialogFragment {

    private static final String MESSAGE_KEY = "confirmation_message_key";
    private static final String TITLE_KEY = "confirmation_title_key";
    private static final String POSITIVE_KEY = "confirmation_positive_key";
    private static final String NEGATIVE_KEY = "confirmation_negative_key";

    /**
     * Held only in this field and not in the arguments, so a dialog rebuilt by the framework has
     * no listener and its buttons just dismiss.
     */
    public ConfirmationListener listener;

    /**
     * The framework recreates fragments through this no-argument constructor, so everything the
     * dialog shows must come from the arguments bundle.
     */
    public ConfirmationDialog() {
        super();
    }

    /**
     * Constructs a new {@link ConfirmationDialog}
     *
     * @param message the message to be displayed
     * @return a new {@link ConfirmationDialog}
     */
    public static ConfirmationDialog newMessageDialog(String message) {
        ConfirmationDialog dialogFragment = new ConfirmationDialog();
        Bundle args = new Bundle();
        args.putString(MESSAGE_KEY, message);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    /**
     * Constructs a new {@link ConfirmationDialog}
     *
     * @param message the message to be displayed
     * @return a new {@link ConfirmationDialog}
     */
    public static ConfirmationDialog newDefaultDialog(String message) {
        ConfirmationDialog dialogFragment = new ConfirmationDialog();
        Bundle args = new Bundle();
        args.putString(MESSAGE_KEY, message);
        // Fixed labels from the two attachment_open_error_sugest_search strings; no title is
        // stored.
        args.putInt(POSITIVE_KEY, R.string.attachment_open_error_sugest_search_positive);
        args.putInt(NEGATIVE_KEY, R.string.attachment_open_error_sugest_search_negative);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    /**
     * Constructs a new {@link ConfirmationDialog}
     *
     * @param message       the message to be displayed
     * @param title         the dialog title
     * @param textPositive  the button text
     * @param textNegative  the button text
     * @return a new {@link ConfirmationDialog}
     */
    public static ConfirmationDialog newDialog(String message, String title, int textPositive, int textNegative) {
        ConfirmationDialog dialogFragment = new ConfirmationDialog();
        Bundle args = new Bundle();
        args.putString(MESSAGE_KEY, message);
        args.putString(TITLE_KEY, title);
        args.putInt(POSITIVE_KEY, textPositive);
        args.putInt(NEGATIVE_KEY, textNegative);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    /**
     * Adds the fragment with commitAllowingStateLoss, so calling this after the activity has saved
     * its state does not throw, though the add can be lost if the activity is later restored.
     */
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    public Dialog onCreateDialog(Bundle bundle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String message = getArguments().getString(MESSAGE_KEY);
        String title = getArguments().getString(TITLE_KEY);
        // Example: newMessageDialog stores neither label key, so these defaults give OK and Cancel
        // buttons, and the title read above is null.
        int textPositive = getArguments().getInt(POSITIVE_KEY, android.R.string.ok);
        int textNegative = getArguments().getInt(NEGATIVE_KEY, android.R.string.cancel);

        builder.setMessage(message);
        builder.setTitle(title);

        // The negative label and onNegative are attached to the neutral button slot; whichButton
        // is not consulted.
        builder.setNeutralButton(textNegative, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (listener != null) {
                    ConfirmationListener negativeListener = listener;
                    negativeListener.onNegative();
                }
                dismiss();
            }
        });

        builder.setPositiveButton(textPositive, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (listener != null) {
                    listener.onPositive();
                }
                dismiss();
            }
        });

        return builder.create();
    }

    private void setListener(ConfirmationListener listener) {
        this.listener = listener;
    }

    public interface ConfirmationListener {

        void onPositive();

        void onNegative();
    }
}
