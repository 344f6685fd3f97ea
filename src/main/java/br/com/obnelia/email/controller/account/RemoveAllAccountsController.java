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
 * Remove all accounts controller. <p>
 * Stores the task itself and contains business specific logic.
 */
public  class RemoveAllAccountsController {

    //***************************************************************************************************************************************

    private static final String TAG = RemoveAllAccountsController.class.getSimpleName();

    //***************************************************************************************************************************************
    /**
     * Controller variables.
     */
    public WeakReference<Context> contextRef = null;
    /**
     * Used without a null check when the task finishes, so it must be set first.
     */
    public TaskListener listener = null;
    public RemoveAllTask task = null;
    public DialogManager progress = null;
    //***************************************************************************************************************************************
    /**
     * Singleton implementation.
     */
    private static RemoveAllAccountsController instance = null;
    private static Object lock = new Object();
    //***************************************************************************************************************************************

    private RemoveAllAccountsController(){
    }

    //***************************************************************************************************************************************

    public static RemoveAllAccountsController getInstance(){

        // Double-checked locking on a non-volatile field.
        if(instance == null){

            synchronized (lock){

                if(instance == null){

                    instance = new RemoveAllAccountsController();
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
    private void attach(FragmentActivity activity){

        // Must run before startRemoveAll, since the task uses contextRef and progress.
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

        // Reflects only the latest task started here.
        return TaskExecutor.isRunning(task);
    }

    //***************************************************************************************************************************************
    /**
     * Forward start to the HandlerTask.
     */
    private void startRemoveAll(){

        // Gets the ThreadPool instance.
        final ThreadPoolExecutor sharedExecutor = ThreadPoolManager.getSharedExecutor();

        //   |----------------------------------------------------------|
        //   | NOTE: Only one process at time for this kind of execution |
        //   |___________________________________________________________|
        if (!TaskExecutor.isRunning(task)){ // Excluding the ones that are already running (!)

            // First, instantiate the task.
            task = new RemoveAllTask();

            // Then, run it!
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){ // If version Eclair, Froyo, or Gingerbread...

                // No parameters are passed; runRemoveAll reads the users itself.
                task.execute(); // Then executes AsyncTask normally, without a ThreadPool implementation.
            }

            else{ // If >= Honeycomb

                // From Honeycomb the shared pool avoids the app-wide serial queue.
                task.executeOnExecutor(sharedExecutor); // Then executes AsyncTask with a ThreadPool implementation.
            }
        }
    }

    //***************************************************************************************************************************************
    /**
     * Cancels the task.
     */
    private void cancelTask(){

        if(task != null){
            // Requires attach to have been called.
            progress.dismissProgress("LibProgress");
            task.cancel(true); // true means it can interrupt the task even during a sleep time of Thread.
        }
    }

    //***************************************************************************************************************************************
    /**
     * Remove all accounts task.
     */
    public final class RemoveAllTask extends AsyncTask<String, Void, Boolean> {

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
         * @return Always true.
         */
        @Override
        protected final Boolean doInBackground(String... _params) {

            // Any parameters are ignored.
            return runRemoveAll();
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

            // The true result is meaningless; failure shows only through error, and onError
            // receives null.
            if(error != null){

                listener.onError(null);
            }
            else{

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
            // Needs a reachable context from attach.
            progress.showProgress(contextRef.get().getString(R.string.account_configuration_removing));
        }

        //***********************************************************************************************************************************
        /**
         * Background process. <p>
         *
         * @return Always true.
         */
        private Boolean runRemoveAll() {

            String userName = null;

            try{
                final UserBusiness userBusiness = new UserBusiness();
                final List<User> users = userBusiness.getAllUsers();

                // A null or empty list removes nothing and still reports success.
                if(users != null && !users.isEmpty()){
                    for (User user : users) {

                        userName = user.email;
                        // The first failure stops the loop, so users after it stay and earlier
                        // removals are not undone.
                        userBusiness.removeUser(userName);
                    }
                }
            }
            catch(BusinessException e) {

                error = BusinessErrorResource.fromException(e);
            }

            // Always true even after a failure; callers must rely on error instead.
            return true;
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
