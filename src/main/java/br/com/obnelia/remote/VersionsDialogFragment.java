/*
 * Shows one non-cancelable AlertDialog whose kind arrives as an ordinal in the fragment arguments.
 * Its texts and URLs come from a VersionsConfig kept in an instance field. The listener lives in a
 * static field, so each newInstance call replaces it for every instance. Block dialogs have no
 * button; required-version dialogs open the URL and call onConfirm; last-update dialogs offer
 * update (onConfirm) or later (onCancel); warnings offer OK (onCancel).
 */
package br.com.obnelia.remote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.remote.RemoteConfiguration.VersionsConfig;

public class VersionsDialogFragment extends DialogFragment {

	private static final String TAG = VersionsDialogFragment.class.getSimpleName();
	private static RemoteConfigManager.RemoteConfigListener listener;
	private static final String DIALOG_ID_KEY = "dialog_id";
	private VersionsConfig versions;

	public static VersionsDialogFragment newInstance(int dialogId, VersionsConfig versionsConfig, RemoteConfigManager.RemoteConfigListener newListener) {
		listener = newListener;
		VersionsDialogFragment dialog = new VersionsDialogFragment();
		Bundle args = new Bundle();
		args.putInt(DIALOG_ID_KEY, dialogId);
		dialog.setArguments(args);
		dialog.setVersions(versionsConfig);
		return dialog;
	}

	public VersionsDialogFragment() {
		// Retaining the instance keeps this object, with its versions field, when the activity is
		// recreated for a configuration change.
		setRetainInstance(true);
	}

	private void setVersions(VersionsConfig versionsConfig) {
		versions = versionsConfig;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int dialogId = getArguments().getInt(DIALOG_ID_KEY);
		Dialog dialog = null;
		// Back presses and outside touches can't close the dialog, so the buttons are the only way
		// out, and a block dialog has none.
		setCancelable(false);
		
		// NONE falls to the default branch and leaves the dialog null; both callers in this code
		// build this fragment only for other types.
		UpdateDialogType type = UpdateDialogType.fromId(dialogId);
		switch (type) {
		case REMOTE_BLOCK:
			dialog = createBlockDialog();
			break;

		case REQUIRED_VERSION:
			dialog = createRequiredVersionDialog();
			break;
			
		case LAST_UPDATE:
			dialog = createLastUpdateDialog();
			break;
			
		case REMOTE_WARNING:
			dialog = createWarningDialog();
			break;

		default:
			break;
		}
		return dialog;
		
	}

	private Dialog createWarningDialog() {
		Dialog dialog = null;
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(versions.remoteWarning.title);
			builder.setMessage(versions.remoteWarning.description);
			builder.setNeutralButton(getActivity().getString(R.string.remote_dialog_button_ok), dismissClickListener);
			
			dialog = builder.create();
		}catch(Exception e){
			// A failure while building, such as a null remoteWarning section, is printed and
			// leaves the dialog null.
			e.printStackTrace();
		}
		return dialog;
	}

	private Dialog createBlockDialog() {
		Dialog dialog = null;
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(versions.remoteBlock.title);
			builder.setMessage(versions.remoteBlock.description);
			
			dialog = builder.create();
		}catch(Exception e){
			e.printStackTrace();
		}
		return dialog;
	}
	
	/**
	 * Shared by the warning's OK button and the last-update "later" button; it only reports
	 * onCancel, and the AlertDialog closes itself after the click.
	 */
	DialogInterface.OnClickListener dismissClickListener = new DialogInterface.OnClickListener() {
		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if( listener != null ){
					listener.onCancel();
				}
			}
		};

	private Dialog createRequiredVersionDialog() {
		Dialog dialog = null;
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(versions.requiredVersion.title);
			builder.setMessage(versions.requiredVersion.description);
			builder.setNeutralButton(getActivity().getString(R.string.remote_dialog_button_ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The URL is read at click time from the retained config, and it is opened
					// before onConfirm runs.
					String url = versions.requiredVersion.url;
					RemoteUtils.openUrl(getActivity(), url);
					
					if( listener != null ){ listener.onConfirm(); }
				}
			});
			dialog = builder.create();
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return dialog;
		
	}
	
	private Dialog createLastUpdateDialog() {
		Dialog dialog = null;
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(versions.lastUpdate.title);
			builder.setMessage(versions.lastUpdate.description);
			builder.setPositiveButton(getActivity().getString(R.string.remote_dialog_button_update), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					String url = versions.lastUpdate.url;
					RemoteUtils.openUrl(getActivity(), url);
					
					if( listener != null ){ listener.onConfirm(); }
				}
			});
			// "Later" reports onCancel so the app goes on; the LAST_UPDATE stamp written before
			// showing keeps the dialog away until repeat seconds pass.
			builder.setNegativeButton(getActivity().getString(R.string.remote_dialog_button_update_later), dismissClickListener);
			
			dialog = builder.create();
		}catch(Exception e){
			e.printStackTrace();
		}
		return dialog;
		
	}
}
