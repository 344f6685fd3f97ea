/*
 * Splits the version-dialog decision into steps. resolveDialogType picks at most one dialog type,
 * and the two due checks compare a repeat interval with times stored in shared preferences. The
 * record methods store the current time, and showDialog stamps first, then replaces any dialog
 * under the shared tag. It uses the same preference file, keys and fragment tag as
 * RemoteConfigManager, so both read and write one shared state.
 */
package br.com.obnelia.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import br.com.obnelia.remote.RemoteConfiguration.VersionsConfig;

public class RemoteUpdateHelper {
	
	private static final String TAG = RemoteUpdateHelper.class.getSimpleName();
	
	private static final int MILLIS_PER_SECOND = 1000;
	
	private static final String PREFS_FILE = "RemotePrefsFile";
	private static final String LAST_WARNING_KEY = "LAST_WARNING";
	private static final String LAST_UPDATE_KEY = "LAST_UPDATE";
	
	private static final String DIALOG_TAG = "versions_dialog_tag";
	
	/**
	 * Checks run in priority order and stop at the first match; a null context or configuration
	 * returns NONE.
	 */
	private static UpdateDialogType resolveDialogType(final Context context, final VersionsConfig configuration) {

		UpdateDialogType type = UpdateDialogType.NONE;

		if (context != null && configuration != null) {
			// Verifica Job 1: Remote Block
			if (configuration.remoteBlock != null && configuration.remoteBlock.enabled) {
				type = UpdateDialogType.REMOTE_BLOCK;
			}
			// Verifica Job 2: Required Version
			else if (configuration.requiredVersion != null && RemoteUtils.compareVersions(configuration.requiredVersion.version, RemoteUtils.getAppVersionName(context)) > 0) {
				type = UpdateDialogType.REQUIRED_VERSION;
			}
			// Verifica Job 3: Last Update
			else if (configuration.lastUpdate != null && RemoteUtils.compareVersions(configuration.lastUpdate.version, RemoteUtils.getAppVersionName(context)) > 0 && isLastUpdateDue(context, configuration)) {
				// The due check runs only after the version test passes, so preferences are read
				// only when a newer version exists.
				type = UpdateDialogType.LAST_UPDATE;
			}
			// Verifica Job 4: Remote Warning
			else if (configuration.remoteWarning != null && configuration.remoteWarning.enabled && isLastWarningDue(context, configuration)) {
				type = UpdateDialogType.REMOTE_WARNING;
			}
		}
		return type;
	}

	private static void showDialog(Context context, UpdateDialogType dialogType,FragmentManager fragmentManager, VersionsConfig versionsConfig, RemoteConfigManager.RemoteConfigListener listener) {
		
		// Stamping comes before the fragment work, so the interval restarts even when showing
		// fails.
		if (dialogType == UpdateDialogType.REMOTE_WARNING) {
			recordLastWarning(context);
		}
		if (dialogType == UpdateDialogType.LAST_UPDATE) {
			recordLastUpdate(context);
		}
		
		// Exceptions while dismissing or showing are dropped here without calling any listener.
		try {
			Fragment prev = fragmentManager.findFragmentByTag(DIALOG_TAG);
			if (prev != null) {
				DialogFragment df = (DialogFragment) prev;
				df.dismiss();
			}

			if (dialogType != UpdateDialogType.NONE) {
				DialogFragment newFragment = VersionsDialogFragment.newInstance(dialogType.ordinal(), versionsConfig, listener);
				newFragment.show(fragmentManager, DIALOG_TAG);
			}
		} catch (Exception e) {
		}
	}

	private static boolean isLastUpdateDue(final Context context, VersionsConfig configuration) {
		long currentMillis = System.currentTimeMillis();
		long lastUpdateMillis = context.getSharedPreferences(PREFS_FILE, 0).getLong(LAST_UPDATE_KEY, 0);
		// repeat counts seconds, and the long factor keeps the product in long arithmetic; an
		// unstored key reads 0, so the first check is due, and with repeat 3600 and a stamp at T
		// it becomes due after T + 3,600,000 ms.
		return currentMillis > lastUpdateMillis + (configuration.lastUpdate.repeat * (long) MILLIS_PER_SECOND);
	}

	private static boolean isLastWarningDue(final Context context, VersionsConfig configuration) {
		long currentMillis = System.currentTimeMillis();
		long lastWarningoMillis = context.getSharedPreferences(PREFS_FILE, 0).getLong(LAST_WARNING_KEY, 0);
		// Same rule as isLastUpdateDue, using the LAST_WARNING stamp and the warning's repeat.
		return currentMillis > lastWarningoMillis + (configuration.remoteWarning.repeat * (long) MILLIS_PER_SECOND);
	}

	private static void recordLastUpdate(final Context context) {
		SharedPreferences.Editor prefsEditor = context.getSharedPreferences(PREFS_FILE, 0).edit();
		prefsEditor.putLong(LAST_UPDATE_KEY, System.currentTimeMillis());
		// commit writes synchronously, so the stamp is stored before the dialog is shown.
		prefsEditor.commit();
	}

	private static void recordLastWarning(final Context context) {
		SharedPreferences.Editor prefsEditor = context.getSharedPreferences(PREFS_FILE, 0).edit();
		prefsEditor.putLong(LAST_WARNING_KEY, System.currentTimeMillis());
		prefsEditor.commit();
	}
	
	

}
