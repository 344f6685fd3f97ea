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
import br.com.obnelia.email.mechanism.queue.ThreadPoolManager;
import br.com.obnelia.email.presentation.dialogs.DialogManager;
import br.com.obnelia.emailstorage.entity.User;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Remove account controller. <p>
 * Stores the task itself and contains business specific logic.
 */
public  class RemoveAccountController {

    //***************************************************************************************************************************************

    private static final String TAG = RemoveAccountController.class.getSimpleName();

    //***************************************************************************************************************************************
    /**
     * Controller variables.
     */
    public WeakReference<Context> contextRef = null;
    /**
     * Called without a null check in the task callbacks, so it must be set before the task
     * finishes.
     */
    public TaskListener listener = null;
    public RemoveAccountTask task = null;
    public DialogManager progress = null;
    //***************************************************************************************************************************************
    /**
     * Singleton implementation.
     */
    private static RemoveAccountController instance = null;
    private static Object lock = new Object();
    //***************************************************************************************************************************************

    private RemoveAccountController(){
    }

    //***************************************************************************************************************************************

    public static RemoveAccountController getInstance(){

        // Double-checked locking on a non-volatile field, as in the other controllers.
        if(instance == null){

            synchronized (lock){

                if(instance == null){

                    instance = new RemoveAccountController();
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

        // The application context avoids holding the activity after it is destroyed; DialogManager
        // still takes the activity.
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

        // Reflects only the latest task stored in task.
        return TaskExecutor.isRunning(task);
    }

    //***************************************************************************************************************************************
    /**
     * Forward start to the HandlerTask.
     *
     * @param userName The user name to remove
     */
    public final void startRemove(String userName){

        // Gets the ThreadPool instance.
        final ThreadPoolExecutor sharedExecutor = ThreadPoolManager.getSharedExecutor();

        //   |----------------------------------------------------------|
        //   | NOTE: Only one process at time for this kind of execution |
        //   |___________________________________________________________|
        if (!TaskExecutor.isRunning(task)){ // Excluding the ones that are already running (!)

            // First, instantiate the task.
            task = new RemoveAccountTask();

            // Then, run it!
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){ // If version Eclair, Froyo, or Gingerbread...

                // Before Honeycomb, execute already runs tasks in parallel.
                task.execute(userName); // Then executes AsyncTask normally, without a ThreadPool implementation.
            }

            else{ // If >= Honeycomb

                // From Honeycomb, execute is serial app-wide, hence the shared pool.
                task.executeOnExecutor(sharedExecutor, userName); // Then executes AsyncTask with a ThreadPool implementation.
            }
        }
    }

    //***************************************************************************************************************************************
    /**
     * Cancels the task.
     */
    private void cancelTask(){

        if(task != null){
            // Needs attach to have run first.
            progress.dismissProgress("LibProgress");
            task.cancel(true); // true means it can interrupt the task even during a sleep time of Thread.
        }
    }

    //***************************************************************************************************************************************
    /**
     * Remove account task.
     */
    public final class RemoveAccountTask extends AsyncTask<String, Void, Boolean> {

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
         * @return True if no account is left.
         */
        @Override
        protected final Boolean doInBackground(String... _params) {

            return runRemove(_params);
        }

        //***********************************************************************************************************************************
        /**
         * Encapsulates actions that should run in the UI thread
         *
         * @param _result
         */
        @Override
        protected final void onPostExecute(Boolean _result) {

            super.onPostExecute(_result);

            progress.dismissProgress("LibProgress");

            // onError always receives null, so listeners cannot tell which error happened.
            if(error != null){

                listener.onError(null);
            }
            else{

                // The result is true when the last account was removed, so the listener can leave
                // the account screens.
                listener.onResult(_result);
            }
        }

        //***********************************************************************************************************************************
        /**
         * Runs on the UI thread before doInBackground().
         */
        @Override
        protected final void onPreExecute(){

            super.onPreExecute();
            // Needs the context from attach still reachable.
            progress.showProgress(contextRef.get().getString(R.string.account_configuration_removing));
        }

        //***********************************************************************************************************************************
        /**
         * Background process. <p>
         *
         * @param _params The user name to remove.
         *
         * @return True if no account is left.
         */
        private Boolean runRemove(String... _params) {

            Boolean isEmpty = false;
            // Exactly one user name is expected; a call with no arguments throws here, before the
            // try.
            final String userName = _params[0];

            try{

                final UserBusiness userBusiness = new UserBusiness();

                // Try to remove this account
                userBusiness.removeUser(userName);

                // Read after removal, so the count already excludes the removed user.
                final List<User> users = userBusiness.getAllUsers();

                // A null list is treated like an empty one.
                if(users == null || users.isEmpty()){

                    isEmpty = true;
                }
            }
            catch(BusinessException e) {

                // On failure isEmpty stays false and error makes onPostExecute report onError.
                error = BusinessErrorResource.fromException(e);
            }

            return isEmpty;
        }

        //***********************************************************************************************************************************
        /**
         * Encapsulates actions that should run in the UI thread.
         *
         * @param _result
         */
        private void notifyResult(Boolean _result){

            // Same steps as onPostExecute; not called from the shown code.
            super.onPostExecute(_result);

            // Notifies the result to main thread.
            progress.dismissProgress("LibProgress");

            if(error != null){

                listener.onError(null);
            }
            else{

                listener.onResult(_result);
            }
        }
    }
    //***************************************************************************************************************************************
}
