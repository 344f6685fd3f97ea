/*
 * Keeps one process-wide remote configuration in the static config field and turns its versions
 * section into at most one update dialog. RemoteServices fills the field in one of two ways: a
 * server fetch layered over the packaged and cached copies, or a local-only reload.
 * showVersionsDialog does nothing until one of these has run. It picks a dialog by fixed priority,
 * stamps the show time in shared preferences for the repeating kinds, and replaces any dialog
 * already shown under the shared tag.
 */
package br.com.obnelia.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import br.com.obnelia.remote.RemoteConfiguration.VersionsConfig;

public class RemoteConfigManager {
	
	private static final String TAG = RemoteConfigManager.class.getSimpleName();
	private static RemoteConfigManager instance = null;
	
	public static RemoteConfiguration config = null;
	
	private RemoteConfigManager() { }
	
	public static RemoteConfigManager getInstance(){
		if(instance == null) instance = new RemoteConfigManager(); return instance;
	}

	
	/**
	 * Blocks the calling thread while RemoteServices runs the HTTP request, then replaces config
	 * with the merged result; a null context leaves config unchanged.
	 */
	private static void loadRemoteConfig(Context context, String appName, String configUrl){
		if( context != null ){
			String urlReq = buildRequestUrl(context, appName, configUrl);
			config = new RemoteServices().getRemoteConfiguration(context, urlReq);
		}
	}
	
	static public RemoteConfiguration getConfig(){
		return config;
	}
	
	
	public static void reloadLocalConfiguration(final Context context){
		// Rebuilds from the packaged asset and the cached server copy only, with no network
		// request.
		RemoteConfiguration reloadConfig = new RemoteServices().reloadLocalConfiguration(context);
		config = reloadConfig;
	}
	
	public static void showVersionsDialog(final Context context, final FragmentManager fragmentManager, final RemoteConfigListener listener){
		
		// With no configuration loaded, the method returns without calling the listener.
		if( config != null ){
			RemoteUpdateHelper updateHelper = new RemoteUpdateHelper();
			
			// This local shadows the static field, so the field is reached through the class name.
			VersionsConfig config = RemoteConfigManager.config.getVersions();
			// Only the first matching branch below is taken, and a null context or versions
			// section keeps NONE.
			UpdateDialogType dialogType = UpdateDialogType.NONE;
			
			if (context != null && config != null) {
				if (config.remoteBlock != null && config.remoteBlock.enabled) {
					dialogType = UpdateDialogType.REMOTE_BLOCK;
				}
				else if (config.requiredVersion != null && RemoteUtils.compareVersions(config.requiredVersion.version, RemoteUtils.getAppVersionName(context)) > 0) {
					dialogType = UpdateDialogType.REQUIRED_VERSION;
				}
				else if (config.lastUpdate != null && RemoteUtils.compareVersions(config.lastUpdate.version, RemoteUtils.getAppVersionName(context)) > 0
						&& System.currentTimeMillis() > context.getSharedPreferences("RemotePrefsFile", 0).getLong("LAST_UPDATE", 0) + config.lastUpdate.repeat * 1000L) {
					// Reached only when the stored LAST_UPDATE time plus repeat seconds has
					// passed; with repeat 86400 and a stamp at T, the dialog comes back after T +
					// 86,400,000 ms, and a missing stamp reads 0.
					dialogType = UpdateDialogType.LAST_UPDATE;
				}
				else if (config.remoteWarning != null && config.remoteWarning.enabled
						&& System.currentTimeMillis() > context.getSharedPreferences("RemotePrefsFile", 0).getLong("LAST_WARNING", 0) + config.remoteWarning.repeat * 1000L) {
					dialogType = UpdateDialogType.REMOTE_WARNING;
				}
			}
			
			VersionsConfig versionsConfig = RemoteConfigManager.config.getVersions();
			
			if (dialogType == UpdateDialogType.REMOTE_WARNING) {
				// The time is stamped before the dialog is shown, so the repeat interval restarts
				// even if showing fails below.
				SharedPreferences.Editor prefsEditor = context.getSharedPreferences("RemotePrefsFile", 0).edit();
				prefsEditor.putLong("LAST_WARNING", System.currentTimeMillis());
				prefsEditor.commit();
			}
			if (dialogType == UpdateDialogType.LAST_UPDATE) {
				SharedPreferences.Editor prefsEditor = context.getSharedPreferences("RemotePrefsFile", 0).edit();
				prefsEditor.putLong("LAST_UPDATE", System.currentTimeMillis());
				prefsEditor.commit();
			}
			
			try {
				// Any earlier versions dialog is dismissed first, even when no new dialog is
				// chosen.
				Fragment prev = fragmentManager.findFragmentByTag("versions_dialog_tag");
				if (prev != null) {
					DialogFragment df = (DialogFragment) prev;
					df.dismiss();
				}
		
				if (dialogType != UpdateDialogType.NONE) {
					DialogFragment newFragment = VersionsDialogFragment.newInstance(dialogType.ordinal(), versionsConfig, listener);
					newFragment.show(fragmentManager, "versions_dialog_tag");
				}
			} catch (Exception e) {
				// Only an optional dialog lets the caller go on; a block or a required version does not.
				if ((dialogType == UpdateDialogType.LAST_UPDATE || dialogType == UpdateDialogType.REMOTE_WARNING) && listener != null) {
					listener.onCancel();
				}
			}
			
			// With no dialog chosen, onCancel tells the caller to continue.
			if(dialogType == UpdateDialogType.NONE && listener != null){
				listener.onCancel();
			}
		}
		
	}
	
	
	
	/**
	 * @param context
	 * @param appName
	 * @param urlString
	 * @return urlString ao final. String com a URL composta para uso.
	 */
	public static String buildRequestUrl(final Context context, final String appName, String urlString){
		try{
			// Appends device type, density bucket, app name, app version and OS release as the
			// query parameters p, r, app, v and so, inserted as given; a null value prints as
			// "null", and if formatting throws the base URL is returned unchanged.
			urlString = String.format("%s?p=%s&r=%s&app=%s&v=%s&so=%s",
					urlString, 
					RemoteUtils.getDeviceType(context), 
					RemoteUtils.getDensityBucket(context), 
					appName,
					RemoteUtils.getAppVersionName(context),
					RemoteUtils.getOsVersion());
		}catch(Exception ex){
			
		}
		
		return urlString;
		
	}
	
	/**
	 * onConfirm follows a button that opens an update URL; onCancel is called when the flow lets
	 * the caller go on.
	 */
	public interface RemoteConfigListener {
		public void onConfirm();
		public void onCancel();
	}
}
