/*
 * Shows the settings list and reacts to taps on its rows. Each row position becomes a
 * SettingsAdapter.SettingsItem, which opens account management, opens the terms of use, or builds
 * a sync-frequency dialog. The chosen frequency is written to shared preferences, then the list is
 * redrawn so the sync row shows the new label, then sync scheduling is called. Up navigation
 * returns to the mailbox. A result code of 99 from a child screen is passed back up, and this
 * screen closes.
 */
package br.com.obnelia.email.presentation.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.account.Analytics;
import br.com.obnelia.email.account.SyncSettings;
import br.com.obnelia.email.application.EmailApplication;
import br.com.obnelia.email.mechanism.background.SyncAlarmScheduler;
import br.com.obnelia.email.presentation.OutboxActivity;
import br.com.obnelia.email.presentation.mailbox.MailBoxActivity;
import br.com.obnelia.email.presentation.settings.accounts.ManageAccountsActivity;

/***********************************************************************************************************************
 * Settings screen
 **********************************************************************************************************************/

public class SettingsActivity extends OutboxActivity {

    private static final String TAG = SettingsActivity.class.getSimpleName();

    private ListView listView;

    SettingsAdapter adapter;

    /**
     * Row positions follow the order in which SettingsAdapter adds its labels: position 0 opens
     * accounts, 1 the terms and 2 the sync dialog.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            SettingsAdapter.SettingsItem item = SettingsAdapter.SettingsItem.fromPosition(position);
            switch (item) {
                case MANAGE_ACCOUNTS:
                    openManageAccounts();
                    break;
                case TERMS_OF_USE:
                    openTermsOfUse();
                    break;
                case SYNC_FREQUENCY:
                    showSyncFrequencyDialog();
                    break;
                default:
                    break;
            }
        }
    };

    // Lifecycle
    // ---------------------------------------------------------------------------------------------

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Phones are locked to portrait; devices where the isTablet resource is true are not
        // locked.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_settings);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Must run after setContentView, since initList looks up the list view in the inflated
        // layout.
        initList();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // navigateUpTo targets MailBoxActivity explicitly, so Up leads to the mailbox and
                // finishes this screen.
                Intent intent = new Intent(this, MailBoxActivity.class);
                NavUtils.navigateUpTo(this, intent);
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override protected void onResume() {
        super.onResume();

        // Reported on every resume, including on return from the screens opened here.
        Analytics.trackForward();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The only activity started for a result here is account management (request code 0). A 99
        // is forwarded unchanged as this activity's own result before it finishes, so the screen
        // that opened settings receives it too. Any other result code leaves the screen open.
        if (resultCode == 99) {
            setResult(99);
            finish();
        }
    }

    // Tasks
    // ---------------------------------------------------------------------------------------------

    private void initList() {
        adapter = new SettingsAdapter(this);
        listView = (ListView) findViewById(R.id.settings_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
    }

    private void openManageAccounts() {
        Intent intent = new Intent(this, ManageAccountsActivity.class);
        // Started for a result so onActivityResult sees the code the accounts screen finishes
        // with.
        startActivityForResult(intent, 0);
    }

    private void openTermsOfUse() {
        Intent intent = new Intent(this, TermsOfUseActivity.class);
        startActivity(intent);
    }

    private void showSyncFrequencyDialog() {
        SyncFrequencyDialog dialog = new SyncFrequencyDialog(this);
        SyncFrequencyDialog.DialogOption option = SyncFrequencyDialog.DialogOption.SYNC_FREQUENCY;
        // option is fixed to SYNC_FREQUENCY, so only this branch runs. It fills the builder's
        // title and choices the same way SyncFrequencyDialog.configure does.
        switch (option) {
            case SYNC_FREQUENCY:
                Analytics.trackSyncSettings();
                dialog.dialogBuilder.setTitle(EmailApplication.getInstance().getString(R.string
                        .settings_item_sync_frequency));
                String[] longLabels = SyncFrequencyOptions.SyncFrequency.getLongLabels();
                // Preselects the row of the current setting: a stored 60 minutes maps to ONE_HOUR,
                // ordinal 4, so the fifth long label starts checked.
                int selected = SyncFrequencyOptions.SyncFrequency.fromMinutes(
                        SyncSettings.getSyncFrequency()).ordinal();
                // dialog.clickListener reads dialog.listener only when a row is tapped, so the
                // listener assigned below, after the items are set, still takes effect.
                dialog.dialogBuilder.setSingleChoiceItems(longLabels, selected, dialog.clickListener);
                break;
            default:
                break;
        }
        dialog.listener = new SyncFrequencyDialog.OnSyncFrequencySelectedListener() {
            @Override public final void onSelected(int position) {
                // The tapped row index maps back through the same enum order: row 3 gives
                // THIRTY_MINUTES, so 30 is stored.
                int minutes = SyncFrequencyOptions.SyncFrequency.fromPosition(position).minutes;
                SharedPreferences.Editor editor = EmailApplication.getInstance()
                        .getSharedPreferences("SettingsPrefsFile", 0).edit();
                editor.putInt("SYNC_FREQUENCY", minutes);
                // commit stores the value synchronously, so it is saved before the list is redrawn
                // and scheduleSync runs.
                editor.commit();
                // Redrawing makes the adapter re-read the sync frequency for the sync row's short
                // label.
                adapter.notifyDataSetChanged();
                SyncAlarmScheduler.scheduleSync();
            }
        };
        dialog.dialogBuilder.create().show();
    }

}
