/*
 * A lazily created singleton that downloads the remote configuration on a background AsyncTask. It
 * passes the configuration's email server list to ConfigManager.syncConfigs, then, on the main
 * thread, shows the versions dialog and reports to callback. init must run first, because the task
 * reads appContext and progressHelper. A progress dialog appears only when showProgress is set.
 * Each load call replaces remoteListener, but starts a task only when TaskExecutor.isTaskActive
 * reports that none is active.
 */
package br.com.obnelia.email.remoteconfig;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.account.ConfigManager;
import br.com.obnelia.email.controller.TaskListener;
import br.com.obnelia.email.exceptions.BusinessErrorResource;
import br.com.obnelia.email.exceptions.BusinessException;
import br.com.obnelia.email.mechanism.task.TaskExecutor;
import br.com.obnelia.email.mechanism.queue.ThreadPoolManager;
import br.com.obnelia.email.presentation.dialogs.DialogManager;
import br.com.obnelia.remote.RemoteConfigManager;
import br.com.obnelia.remote.RemoteConfigManager.RemoteConfigListener;
import br.com.obnelia.remote.RemoteConfiguration;
import br.com.obnelia.remote.RemoteServices;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Singleton that support to download and manage the remote configuration.
 */
public class RemoteConfigLoader {

    private static final String TAG = RemoteConfigLoader.class.getSimpleName();

    private static RemoteConfigLoader instance = null;

    /**
     * Monitor that getInstance locks while it creates instance.
     */
    private static Object LOCK = new Object();

    /** Application Context */
    private WeakReference<Context> appContext = null;

    /**
     * Public; onPostExecute tells it the outcome, and load reports GENERIC_ERROR to it when the
     * executor rejects the task.
     */
    public TaskListener callback = null;

    /**
     * Replaced by every load call, even while a task is active, so the running task hands the
     * listener from the latest call to showVersionsDialog.
     */
    private RemoteConfigListener remoteListener = null;

    /**
     * Public and passed unchanged to showVersionsDialog; it stays null unless a caller assigns it.
     */
    public FragmentManager fragmentManager = null;
	
    /** Dialog manager */
    private DialogManager progressHelper = null;

    private FetchConfigTask task = null;

    /**
     * Public flag, false by default; onPreExecute, onPostExecute and cancelTask all check it, so
     * the dialog is shown and dismissed only when it is set.
     */
    public boolean showProgress = false;

    // ----------------------- CONSTRUCTOR -----------------------

    private RemoteConfigLoader() {
        super();
    }

    // -----------------------------------------------------------

    /**
     * Get instance of this class
     */
    public static RemoteConfigLoader getInstance() {
        // The lock is taken only while instance is null; the second check keeps two racing threads
        // from creating two loaders.
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new RemoteConfigLoader();
                }
            }
        }
        return instance;
    }

    /**
     * Set callback to receive result and errors
     */
    private void setCallback(final TaskListener callback) {
        this.callback = callback;
    }
	
	/**
     * Sets the {@link FragmentManager} to be used to display dialogs.
     */
    private void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }
	
    /**
     * Initialize class with {@param activity } context
     */
    public final void init(FragmentActivity activity) {
        appContext = new WeakReference<Context>(activity.getApplicationContext());
        // The DialogManager holds the activity from the latest init call, while only the
        // application context is kept, weakly.
        progressHelper = new DialogManager(activity);
    }

    /**
     * Enables the showing progress
     */
    private void enableProgress() {
        showProgress = true;
    }

    /**
     * Checks if any task is running.
     */
    private boolean isTaskRunning() {
        return TaskExecutor.isTaskActive(task);
    }

    /**
     * Init the remote configuration downloads
     */
    public final void load(final RemoteConfigListener remoteListener) {
        // Stored before the activity check, so a call made while a task is running still changes
        // the listener that task will use.
        this.remoteListener = remoteListener;
        final ThreadPoolExecutor executor = ThreadPoolManager.getSharedExecutor();
        if (!TaskExecutor.isTaskActive(task)) {
            task = new FetchConfigTask();
            try {
                // executeOnExecutor exists only from API 11, so older devices fall back to
                // execute.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    task.execute();
                } else {
                    task.executeOnExecutor(executor);
                }
            } catch (RejectedExecutionException e) {
                if (callback != null) {
                    callback.onError(BusinessErrorResource.GENERIC_ERROR);
                }
            }
        }
    }

    /**
     * Explicit cancel task.
     */
    private void cancelTask() {
        if (task != null) {
            if (showProgress) {
                // Dismissed here because cancel(true) makes AsyncTask call onCancelled instead of
                // onPostExecute, which would otherwise close the dialog.
                progressHelper.dismissProgress("LibProgress");
            }
            task.cancel(true);
        }
    }

    /**
     * Task that do the remote configuration download work
     */
    final class FetchConfigTask extends AsyncTask<String, String, String> {

        /**
         * Set only when syncConfigs throws a BusinessException; onPostExecute treats null as
         * success.
         */
        private BusinessErrorResource error = null;

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            if (showProgress) {
                final Context context = appContext.get();
                final String message = context.getString(R.string.dialog_processing_remote_configuration_message);
                progressHelper.showProgress(message);
            }
        }

        @Override
        protected final String doInBackground(final String... params) {
			// App name and server name from string resources, used to build the request URL.
			final String remoteConfigApp = appContext.get().getString(R.string.remote_configuration_app_name);
			final String remoteConfigServer = appContext.get().getString(R.string.remote_configuration_server);
            RemoteConfigManager.getInstance();
            // Downloads the configuration and stores it in RemoteConfigManager.config
            // before the server settings below are read from it.
            final Context context = appContext.get();
            // Downloads the remote configuration only while the context is still available
            if (context != null) {
                final String configUrl = RemoteConfigManager.buildRequestUrl(context, remoteConfigApp, remoteConfigServer);
                // The downloaded configuration is stored in the static RemoteConfigManager.config
                // field.
                RemoteConfigManager.config = new RemoteServices().getRemoteConfiguration(context, configUrl);
            }
			// The server sync also runs when context was null and nothing was downloaded; it then
			// works on whatever configuration RemoteConfigManager already returns.
			try {
                final ConfigManager configManager = new ConfigManager();
                final List<RemoteConfiguration.ServerConfig> configs = RemoteConfigManager.getInstance().getConfig().getAppEmail().servers;
                // Hands the server list from the email section of the configuration to
                // ConfigManager, together with the application context.
                configManager.syncConfigs(appContext.get(), configs);
            } catch (final BusinessException e) {
                error = BusinessErrorResource.fromException(e);
            }
            // The result is always null; the outcome travels through the error field instead.
            return null;
        }

        @Override
        protected final void onPostExecute(final String result) {
            super.onPostExecute(result);

            if (showProgress) {
                progressHelper.dismissProgress("LibProgress");
            }
			// Runs before the callback and whether or not syncing failed, with the stored
			// fragmentManager and the latest remoteListener.
			RemoteConfigManager.getInstance().showVersionsDialog(appContext.get(), fragmentManager, remoteListener);
			
            if (callback != null) {
                if (error == null) {
                    callback.onResult(null);
                } else {
                    callback.onError(error);
                }
            }
        }
    }
}
