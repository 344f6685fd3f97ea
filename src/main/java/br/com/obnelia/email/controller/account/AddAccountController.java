package br.com.obnelia.email.controller.account;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentActivity;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.account.UserBusiness;
import br.com.obnelia.email.controller.TaskListener;
import br.com.obnelia.email.exceptions.BusinessErrorResource;
import br.com.obnelia.email.exceptions.BusinessException;
import br.com.obnelia.email.mechanism.task.TaskExecutor;
import br.com.obnelia.email.mechanism.network.NetworkUtils;
import br.com.obnelia.email.mechanism.queue.ThreadPoolManager;
import br.com.obnelia.email.presentation.dialogs.DialogManager;
import br.com.obnelia.emailstorage.entity.Draft;
import br.com.obnelia.emailstorage.entity.User;

import java.lang.ref.WeakReference;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Add account controller. <p>
 * Stores the HandlerTask itself and contains business specific logic.
 */
public  class AddAccountController {

    //***************************************************************************************************************************************

    private static final String TAG = AddAccountController.class.getSimpleName();

    //***************************************************************************************************************************************
    /**
     * Controller variables.
     */
    public WeakReference<Context> contextRef = null;
    /**
     * Shared by every caller of the singleton, so a later setListener replaces the listener that
     * earlier tasks report to.
     */
    public TaskListener listener = null;
    public AddAccountTask task = null;
    public DialogManager progress = null;
    //***************************************************************************************************************************************
    /**
     * Singleton implementation.
     */
    private static AddAccountController instance = null;
    private static Object lock = new Object();
    //***************************************************************************************************************************************

    private AddAccountController(){
    }

    //***************************************************************************************************************************************

    public static AddAccountController getInstance(){

        // Double-checked locking; instance is not volatile, so publication to other threads rests
        // on the lock alone.
        if(instance == null){

            synchronized (lock){

                if(instance == null){

                    instance = new AddAccountController();
                }
            }
        }

        return instance;
    }

    //***************************************************************************************************************************************
    /**
     * Forward task listener to the HandlerTask.
     *
     * @param _listener {@see TaskListener}.
     */
    private void setListener(TaskListener _listener){

        listener = _listener;
    }

    //***************************************************************************************************************************************
    /**
     * Forward attach to the HandlerTask.
     *
     * @param activity
     */
    public final void attach(FragmentActivity activity){

        // The application context is kept so the task does not hold the activity, while
        // DialogManager does take the activity.
        contextRef = new WeakReference<>(activity.getApplicationContext());
        progress = new DialogManager(activity);
    }

    //***************************************************************************************************************************************
    /**
     * Checks if the task is running.
     *
     * @return
     */
    private boolean isRunning(){

        // Reflects only the last task started through this controller.
        return TaskExecutor.isRunning(task);
    }

    //***************************************************************************************************************************************
    /**
     * Forward start to the HandlerTask.
     *
     * @param user The User
     * @param serverConfig The server configuration.
     */
    public final void startAddAccount(User user, Draft serverConfig){

        // Gets the ThreadPool instance.
        final ThreadPoolExecutor sharedExecutor = ThreadPoolManager.getSharedExecutor();

        //   |----------------------------------------------------------|
        //   | NOTE: Only one process at time for this kind of execution |
        //   |___________________________________________________________|
        if (!TaskExecutor.isRunning(task)){ // Excluding the ones that are already running (!)

            // First, instantiate the task.
            task = new AddAccountTask();

            // Then, run it!
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){ // If version Eclair, Froyo, or Gingerbread...

                // Before Honeycomb execute already runs tasks in parallel, so the shared executor
                // is only needed on newer versions.
                task.execute(user, serverConfig); // Then executes AsyncTask normally, without a ThreadPool implementation.
                       }

            else{ // If >= Honeycomb

                // From Honeycomb execute is serial across the app, so the shared pool keeps this
                // task from waiting behind unrelated tasks.
                task.executeOnExecutor(sharedExecutor, user, serverConfig); // Then executes AsyncTask with a ThreadPool implementation.
            }
        }
    }

    //***************************************************************************************************************************************
    /**
     * Cancels the task.
     */
    private void cancelTask(){

        if(task != null){
            // Requires attach to have run first; progress is null otherwise.
            progress.dismissProgress("LibProgress");
            task.cancel(true); // true means it can interrupt the task even during a sleep time of Thread.
        }
    }

    //***************************************************************************************************************************************
    /**
     * Add account task.
     */
    public final class AddAccountTask extends AsyncTask<Object, Void, Boolean> {

        //***********************************************************************************************************************************
        /**
         * Task variables.
         */
        // The result of the background processing
        private BusinessErrorResource error = null;

        //***********************************************************************************************************************************
        /**
         * Encapsulates actions that should run in the background thread.
         *
         * @param _params
         *
         * @return True if the account configuration was saved.
         */
        @Override
        protected final Boolean doInBackground(Object... _params) {

            return runAddAccount(_params);
        }

        //***********************************************************************************************************************************
        /**
         * Encapsulates actions that should run in the UI thread
         *
         * @param _result
         */
        @Override
        protected final void onPostExecute(Boolean _result) {

            // Not called after cancel, so a cancelled task leaves the listener without a callback.
            progress.dismissProgress("LibProgress");

            if(listener != null){

                // Success passes null, so listeners tell the outcome by which callback fires, not
                // by the value.
                if(_result)
                    listener.onResult(null);
                else
                    listener.onError(error);
            }
        }

        //***********************************************************************************************************************************
        /**
         * Runs on the UI thread before doInBackground().
         */
        @Override
        protected final void onPreExecute(){

            super.onPreExecute();

            // Runs on the UI thread and needs the context still reachable; a cleared reference
            // would fail here.
            progress.showProgress(contextRef.get().getString(R.string.account_configuration_adding_message));
        }

        //***********************************************************************************************************************************
        /**
         * Background process. <p>
         *
         * @param _params The user and the server configuration.
         *
         * @return True if the account configuration was saved.
         */
        private Boolean runAddAccount(Object... _params) {

            // Stays false unless saving completes with the network available; error then says why.
            Boolean result = false;

            try {

                // Parameters must be a User then a Draft, in that order, as passed by
                // startAddAccount.
                final User user = (User)_params[0];
                final Draft serverConfig = (Draft)_params[1];

                // Checked before saving so an offline attempt reports INTERNET_UNAVAILABLE instead
                // of failing inside the save.
                final boolean networkAvailable = NetworkUtils.isNetworkAvailable(contextRef.get());

                if(networkAvailable){

                    final UserBusiness userBusiness = new UserBusiness();

                    // Saves the configuration.
                    userBusiness.saveUserConfig(user, serverConfig);

                    result = true;
                }
                else{

                    error = BusinessErrorResource.INTERNET_UNAVAILABLE;
                }
            }
            catch(BusinessException e) {

                // Only BusinessException is caught; other exceptions escape doInBackground.
                error = BusinessErrorResource.fromException(e);
            }

            return result;
        }

        //***********************************************************************************************************************************
        /**
         * Encapsulates actions that should run in the UI thread.
         *
         * @param _result
         */
        private void notifyResult(Boolean _result){

            // Notifies the result to main thread.
            progress.dismissProgress("LibProgress");

            // Duplicates onPostExecute and is not called from the shown code.
            if(listener != null){

                if(_result)
                    listener.onResult(null);
                else
                    listener.onError(error);
            }
        }
    }
    //***************************************************************************************************************************************
}
