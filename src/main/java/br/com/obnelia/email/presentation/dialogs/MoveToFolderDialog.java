/*
 * Folder picker built as a DialogFragment: newInstance stores the folder list and current folder
 * name in fields, onCreateDialog turns each folder into an indented label for a single-choice
 * list, and OK reports the checked folder through the listener. The checked position lives in
 * selectedIndex, which list clicks update and the OK handler reads. Picking the folder whose name
 * equals currentFolder calls onSameFolderSelected instead of onFolderSelected; Cancel and the back
 * key both call onCancel.
 */
package br.com.obnelia.email.presentation.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.emailstorage.entity.Folder2;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class MoveToFolderDialog extends DialogFragment {

    /**
     * Set only as plain fields through newInstance, not as arguments, so after framework
     * recreation they are null: no list is shown and OK reports nothing.
     */
    private List<Folder2> folders;
    private String currentFolder;

    MoveToFolderListener listener;
    /**
     * Starts at 0 to match the item initially checked by setSingleChoiceItems, so pressing OK
     * without touching the list picks the first folder.
     */
    private int selectedIndex = 0;

    public static MoveToFolderDialog newInstance(List<Folder2> folders, String currentFolder) {
        MoveToFolderDialog moveToFolderDialog = new MoveToFolderDialog();
        moveToFolderDialog.setFolders(folders);
        moveToFolderDialog.setCurrentFolder(currentFolder);
        return moveToFolderDialog;
    }

    private void setFolders(List<Folder2> folders) {
        this.folders = folders;
    }

    private void setCurrentFolder(String currentFolder) {
        this.currentFolder = currentFolder;
    }

    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    public final Dialog onCreateDialog(Bundle bundle) {
        CharSequence[] list = null;
        if (folders != null) {
            list = new CharSequence[folders.size()];
            for (int i = 0; i < folders.size(); i++) {
                Folder2 currentFolder = folders.get(i);
                // The label is the displayName field, padded on the left by depth characters. For
                // example, "Inbox" (length 5) with depth 2 gives maxLength 7, which yields "
                // Inbox".
                String fullString = currentFolder.displayName;

                final int stringLength = fullString.length();
                // leftPad fills up to maxLength by repeating the two-space pad string and cutting
                // it to fit, so the label gets exactly depth spaces; depth 0 leaves it unchanged.
                final int maxLength = stringLength + currentFolder.depth.intValue();
                final CharSequence newSequence = StringUtils.leftPad(fullString, maxLength, "  ");

                list[i] = newSequence;
            }
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.email_dialog_move_message);
        if (list != null) {
            builder.setSingleChoiceItems(list, 0, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int positionSelected) {
                    selectedIndex = positionSelected;
                }
            });
        }
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int whichButton) {
                if ((listener != null) && (folders != null)) {
                    // Reports the name and type of the chosen folder. Choosing the current
                    // folder is detected by comparing names.
                    final String selectedFolder = folders.get(selectedIndex).name;
                    final Integer selectedType = folders.get(selectedIndex).type;

                    // Compares the folder's name field, not its displayed label, with
                    // currentFolder.
                    if (!(selectedFolder.equals(currentFolder))) {
                        listener.onFolderSelected(selectedFolder, selectedType);
                    } else {
                        listener.onSameFolderSelected();
                    }
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });

        final AlertDialog dialog = builder.create();
        // Touching outside does not close the dialog, leaving OK, Cancel and the back key, each of
        // which is handled here.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Acting on ACTION_UP alone means one back press calls onCancel once rather than
                // on both key down and key up; returning false lets the dialog still handle the
                // key and close.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)
                        && (listener != null)) {
                    listener.onCancel();
                }
                return false;
            }
        });

        return dialog;
    }

    private void setListener(MoveToFolderListener listener) {
        this.listener = listener;
    }

    public interface MoveToFolderListener {
        void onFolderSelected(String folderDescription, Integer syncState);
        void onSameFolderSelected();
        void onCancel();
    }
}
