/*
 * Holds an AlertDialog.Builder and a single-choice click listener for picking a sync frequency. A
 * caller fills the builder, assigns listener, then creates and shows the dialog. A tap dismisses
 * the dialog and hands the tapped row index to the listener, if one is set.
 */
package br.com.obnelia.email.presentation.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.account.Analytics;
import br.com.obnelia.email.account.SyncSettings;
import br.com.obnelia.email.application.EmailApplication;

public final class SyncFrequencyDialog {

    // Event callbacks
    // ---------------------------------------------------------------------------------------------

    OnSyncFrequencySelectedListener listener;

    /**
     * Receives the index of the tapped row, which follows SyncFrequency's declaration order.
     */
    public interface OnSyncFrequencySelectedListener {
        public void onSelected(int position);
    }

    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
        // User selected a sync frequency
        @Override public final void onClick(DialogInterface dialog, int which) {
            // Dismissing here closes the dialog on the first tap, since a single-choice list
            // otherwise stays open after a selection.
            dialog.dismiss();
            // The listener is read at tap time, so it may be assigned after the items are set;
            // with none set, the tap only closes the dialog.
            if (listener != null) listener.onSelected(which);
        }
    };

    // Configuration enum
    // ---------------------------------------------------------------------------------------------

    protected static enum DialogOption {
        SYNC_FREQUENCY
    }

    // Properties
    // ---------------------------------------------------------------------------------------------

    AlertDialog.Builder dialogBuilder;

    // Lifecycle
    // ---------------------------------------------------------------------------------------------

    public SyncFrequencyDialog(Context context) {
        dialogBuilder = new AlertDialog.Builder(context);
    }

    // Actions
    // ---------------------------------------------------------------------------------------------

    private void setListener(OnSyncFrequencySelectedListener listener) {
        this.listener = listener;
    }

    private void configure(DialogOption option) {
        switch (option) {
            case SYNC_FREQUENCY:
                Analytics.trackSyncSettings();
                final String title = EmailApplication.getInstance().getString(R.string
                        .settings_item_sync_frequency);
                dialogBuilder.setTitle(title);

                // The long labels are shown in resource order, so row k corresponds to ordinal k;
                // the stored minutes pick the preselected row.
                String[] longLabels = SyncFrequencyOptions.SyncFrequency.getLongLabels();
                int selected = SyncFrequencyOptions.SyncFrequency.fromMinutes(
                        SyncSettings.getSyncFrequency()).ordinal();
                dialogBuilder.setSingleChoiceItems(longLabels, selected, clickListener);

                break;
            default:
                break;
        }
    }

    private void show() {
        dialogBuilder.create().show();
    }

}
