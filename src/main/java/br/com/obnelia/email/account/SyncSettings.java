/*
 * Persists the sync interval as an int in the private "SettingsPrefsFile" preferences.
 * saveSyncFrequency overwrites the value synchronously. getSyncFrequency returns the stored value,
 * or, when none exists yet, writes the default and returns it, so the first read also persists the
 * default.
 */
package br.com.obnelia.email.account;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.obnelia.email.application.EmailApplication;
import br.com.obnelia.email.presentation.settings.SyncFrequencyOptions;

public final class SyncSettings {

    private static final String PREFS_FILE = "SettingsPrefsFile";
    private static final String SYNC_FREQUENCY_KEY = "SYNC_FREQUENCY";

    /**
     * Save the sync frequency in app shared preferences.
     * @param syncFrequency sync periodic time.
     */
    public static void saveSyncFrequency(int syncFrequency) {
        EmailApplication emailApplication = EmailApplication.getInstance();
        SharedPreferences sharedPreferences =
                emailApplication.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(SyncSettings.SYNC_FREQUENCY_KEY, syncFrequency);
        // commit() writes synchronously, so a following getSyncFrequency sees the new value.
        editor.commit();
    }

    /**
     * Get the sync frequency.
     * @return sync frequency.
     */
    public static int getSyncFrequency() {
        int syncFrequency = SyncSettings.defaultSyncFrequency();
        EmailApplication emailApplication = EmailApplication.getInstance();
        SharedPreferences sharedPreferences =
                emailApplication.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // Checked with contains() so a missing key can be told apart from a stored value equal to
        // the default.
        if (sharedPreferences.contains(SYNC_FREQUENCY_KEY)) {
            syncFrequency =
                    sharedPreferences.getInt(SYNC_FREQUENCY_KEY,
                            SyncSettings.defaultSyncFrequency());
        } else {
            // No value stored yet: save the default so later reads find the key.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(SyncSettings.SYNC_FREQUENCY_KEY,
                    SyncSettings.defaultSyncFrequency());
            editor.commit();
        }
        return syncFrequency;
    }

    /**
     * Get the default sync periodic time.
     * @return default sync periodic time.
     */
    private static int defaultSyncFrequency() {
        // The default is the minutes value of the FIFTEEN_MINUTES option.
        return SyncFrequencyOptions.SyncFrequency.FIFTEEN_MINUTES.minutes;
    }
}
