package br.com.obnelia.email.presentation.dialogs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import br.com.obnelia.email.presentation.dialogs.ConfirmationDialog.ConfirmationListener;
import br.com.obnelia.email.presentation.dialogs.ErrorDialog.ErrorListener;
import br.com.obnelia.email.presentation.dialogs.MoveToFolderDialog.MoveToFolderListener;
import br.com.obnelia.emailstorage.entity.Folder2;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * This utility class will be responsible for managing application dialogs, it will call the proper
 * fragments to display the required dialog windows. It will manage when the dialog is visible and
 * will ensure proper listeners are notified.
 */
public class DialogManager {

    /**
     * Tags identify each kind of dialog fragment so a previous one can be found and removed before
     * showing a new one.
     */
    public static final String PROGRESS_TAG = "LibProgress";

    public static final String ERROR_TAG = "LibError";

    public static final String CONFIRMATION_TAG = "LibConfirmation";

    public static final String MOVE_TO_FOLDER_TAG = "dialog_move_to_folder";

    private static final String LOG_TAG = DialogManager.class.getSimpleName();

    public ProgressDialog progressDialog;
    public ConfirmationDialog confirmationDialog;
    private ErrorDialog errorDialog;
    private MoveToFolderDialog moveToFolderDialog;

    /**
     * Weak, so this manager does not keep the activity alive. When it is cleared, get() returns
     * null and the show methods fall into their catch blocks.
     */
    public WeakReference<FragmentActivity> activityRef = null;

    public DialogManager(FragmentActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * Shows a progress dialog with the given message
     *
     * @param message the progress dialog text
     */
    public final void showProgress(String message) {
        // A ProgressDialog is not a fragment. Removing PROGRESS_TAG only clears a fragment with
        // that tag, so an earlier progressDialog is dismissed here before it is replaced.
        try {
            removeFragment(PROGRESS_TAG);
            dismissDialog(progressDialog);
            progressDialog = new ProgressDialog(activityRef.get());
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        } catch (IllegalStateException e) {
            // Cannot show the dialog in a precise state - IGNORE
        } catch (Exception e) {
            // Fail silently
        }
    }

    /**
     * Shows an error dialog with the given message
     *
     * @param message the error dialog message
     */
    public final void showError(String message) {
        // At most one error dialog fragment per tag. The previous one is removed first.
        try {
            removeFragment(ERROR_TAG);
            errorDialog = ErrorDialog.newInstance(message);
            errorDialog.setCancelable(false);
            errorDialog.show(activityRef.get().getSupportFragmentManager(), ERROR_TAG);
        } catch (IllegalStateException e) {
            // Cannot show the dialog in a precise state - IGNORE
        } catch (Exception e) {
            // Fail silently
        }
    }

    /**
     * Shows an error dialog with the given message
     *
     * @param message the error dialog message
     * @param listener the action to listen on click events
     */
    public final void showErrorWithListener(String message, ErrorListener listener) {
        try {
            removeFragment(ERROR_TAG);
            errorDialog = ErrorDialog.newInstance(message);
            // Set directly on the fragment, not through arguments. It is lost if the fragment is
            // recreated.
            errorDialog.listener = listener;
            errorDialog.setCancelable(false);
            errorDialog.show(activityRef.get().getSupportFragmentManager(), ERROR_TAG);
        } catch (IllegalStateException e) {
            // Cannot show the dialog in a precise state - IGNORE
        } catch (Exception e) {
            // Fail silently
        }
    }

    /**
     * Shows a confirmation dialog with the given message
     *
     * @param message the confirmation message
     * @param listener the listener for click events
     */
    public final void showConfirmation(String message, ConfirmationListener listener) {
        // Not cancelable, so it closes only through its buttons.
        try {
            removeFragment(CONFIRMATION_TAG);

            confirmationDialog = ConfirmationDialog.newMessageDialog(message);
            confirmationDialog.listener = listener;
            confirmationDialog.setCancelable(false);
            confirmationDialog.show(activityRef.get().getSupportFragmentManager(), CONFIRMATION_TAG);
        } catch (IllegalStateException e) {
            // Cannot show the dialog in a precise state - IGNORE
        } catch (Exception e) {
            // Fail silently
        }
    }

    /**
     * Shows a cancelable confirmation dialog with the given message with a default caption on the button
     *
     * @param message the confirmation message
     * @param listener the listener for click events
     */
    private void showCancelableConfirmation(String message, ConfirmationListener listener) {
        // Uses the attachment-search captions from newDefaultDialog and can be canceled with back
        // or an outside touch.
        try {
            removeFragment(CONFIRMATION_TAG);

            confirmationDialog = ConfirmationDialog.newDefaultDialog(message);
            confirmationDialog.listener = listener;
            confirmationDialog.setCancelable(true);
            confirmationDialog.show(activityRef.get().getSupportFragmentManager(), CONFIRMATION_TAG);
        } catch (IllegalStateException e) {
            // Cannot show the dialog in a precise state - IGNORE
        } catch (Exception e) {
            // Fail silently
        }
    }

    /**
     * Shows a confirmation dialog with the given message, title and captions on the buttons
     *
     * @param message the confirmation message
     * @param title the title on the dialog
     * @param textPositive the button text
     * @param textNegative the button text
     * @param listener the listener for click events
     * @param cancelable whether the dialog can be canceled
     */
    private void showCustomConfirmation(String message, String title, int textPositive, int textNegative, ConfirmationListener listener, boolean cancelable) {
        try {
            removeFragment(CONFIRMATION_TAG);

            confirmationDialog = ConfirmationDialog.newDialog(message, title, textPositive, textNegative);
            confirmationDialog.listener = listener;
            confirmationDialog.setCancelable(cancelable);
            confirmationDialog.show(activityRef.get().getSupportFragmentManager(), CONFIRMATION_TAG);
        } catch (IllegalStateException e) {
            // Cannot show the dialog in a precise state - IGNORE
        } catch (Exception e) {
            // Fail silently
        }
    }

    /**
     * Shows a dialog with the given folders to choose a destination folder
     *
     * @param folders the list of folders to display
     * @param currentFolder the current folder; choosing it is reported as selecting the same folder
     * @param listener  the listener for click events
     */
    public final void showMoveToFolder(List<Folder2> folders, String currentFolder, MoveToFolderListener listener) {
        try {
            removeFragment(MOVE_TO_FOLDER_TAG);

            moveToFolderDialog = MoveToFolderDialog.newInstance(folders, currentFolder);
            moveToFolderDialog.listener = listener;
            moveToFolderDialog.setCancelable(true);
            moveToFolderDialog.show(activityRef.get().getSupportFragmentManager(), MOVE_TO_FOLDER_TAG);
        } catch (IllegalStateException e) {
            // Cannot show the dialog in a precise state - IGNORE
        } catch (Exception e) {
            // Fail silently
        }
    }

    /**
     * Acts only for PROGRESS_TAG, and only when the dialog is showing.
     */
    public final void dismissProgress(String tag){
        if (PROGRESS_TAG.equals(tag) && isProgressShowing()) {
            dismissDialog(progressDialog);
        }
    }

    private boolean isProgressShowing(){
        return (progressDialog != null && progressDialog.isShowing());
    }

    private void dismissDialog(AlertDialog alertDialog){
        // Dismisses only while the activity is alive. isDestroyed exists from API 17, so older
        // versions skip that check.
        if(alertDialog != null && alertDialog.isShowing() && (activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing() && ((Build.VERSION.SDK_INT >= 17 && !activityRef.get().isDestroyed()) || Build.VERSION.SDK_INT < 17))){
            alertDialog.dismiss();
        }
    }

    /**
     * Commits even when nothing is found, allowing state loss so it does not throw after state is
     * saved.
     */
    public final void removeFragment(String tag){
        if(activityRef != null && activityRef.get() != null) {
            FragmentTransaction ft = activityRef.get().getSupportFragmentManager().beginTransaction();
            Fragment previousFragment = activityRef.get().getSupportFragmentManager().findFragmentByTag(tag);
            if (previousFragment != null) {
                ft.remove(previousFragment);
            }
            ft.commitAllowingStateLoss();
        }
    }

    private void dismissMoveToFolder() {
        removeFragment(MOVE_TO_FOLDER_TAG);
    }
}
