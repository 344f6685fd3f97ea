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

import java.lang.ref.WeakReference;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Validate account controller. <p>
 * Stores the task itself and contains business specific logic.
 */
public  class ValidateAccountController  {

    //***************************************************************************************************************************************

    private static final String TAG = ValidateAccountController.class.getSimpleName();

    //***************************************************************************************************************************************
    /**
     * Controller variables.
     */
    private WeakReference<Context> contextRef = null;
    /**
     * Public and shared by all callers of the singleton; the latest assignment receives results of
     * whatever task finishes next.
     */
    public TaskListener listener = null;
    private ValidateTask task = null;
    private DialogManager progress = null;
    //***************************************************************************************************************************************
    public enum Protocol{
        /**
         * Chooses which server logins runRemoteValidation checks; BOTH checks IMAP then SMTP.
         */
        BOTH, IMAP, SMTP
    }
    //***************************************************************************************************************************************
    /**
     * Singleton implementation.
     */
    private static ValidateAccountController instance = null;
    private static Object lock = new Object();
    //***************************************************************************************************************************************

    private ValidateAccountController(){
    }

    //***************************************************************************************************************************************

    public static ValidateAccountController getInstance(){

        // Double-checked locking on a plain field; the same pattern as the other controllers.
        if(instance == null){

            synchronized (lock){

                if(instance == null){

                    instance = new ValidateAccountController();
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

        // Must run before startValidation, because the task reads contextRef and progress on the
        // UI thread.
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

        // Only reflects the last task started through this controller.
        return TaskExecutor.isRunning(task);
    }

    //***************************************************************************************************************************************
    /**
     * Forward start to the HandlerTask.
     *
     * @param _protocol
     * @param _account
     * @param _password
     * @param _config
     */
    public final void startValidation(Protocol _protocol, String _account, String _password, Draft _config){

        // Gets the ThreadPool instance.
        final ThreadPoolExecutor sharedExecutor = ThreadPoolManager.getSharedExecutor();

        //   |----------------------------------------------------------|
        //   | NOTE: Only one process at time for this kind of execution |
        //   |___________________________________________________________|
        if (!TaskExecutor.isRunning(task)){ // Excluding the ones that are already running (!)

            // First, instantiate the task.
            task = new ValidateTask();

            // Then, run it!
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){ // If version Eclair, Froyo, or Gingerbread...

                // Parameter order protocol, account, password, config must match the casts in
                // runValidation.
                task.execute(_protocol, _account, _password, _config); // Then executes AsyncTask normally, without a ThreadPool implementation.
                       }

            else{ // If >= Honeycomb

                // From Honeycomb the default is a serial queue, so the shared pool lets validation
                // run alongside other tasks.
                task.executeOnExecutor(sharedExecutor, _protocol, _account, _password, _config); // Then executes AsyncTask with a ThreadPool implementation.
            }
        }
    }

    //***************************************************************************************************************************************
    /**
     * Cancels the task.
     */
    private void cancelTask(){

        if(task != null){
            // Requires attach to have run, otherwise progress is null.
            progress.dismissProgress("LibProgress");
            task.cancel(true); // true means it can interrupt the task even during a sleep time of Thread.
        }
    }

    //***************************************************************************************************************************************
    /***************************************************************************************************************************************
    /***************************************************************************************************************************************
    /**
     * Validate account task.
     */
    final class ValidateTask extends AsyncTask<Object, Void, Boolean> {

    //***********************************************************************************************************************************
    /**
     * Task variables.
     */
    // The result of the background processing
    private BusinessErrorResource error = null;
    // The protocol to validate the account
    private Protocol protocol = null;

    //***********************************************************************************************************************************
    /**
     * Encapsulates actions that should run in the background thread.
     *
     * @param _params
     *
     * @return True if the validation succeeded.
     */
    @Override
    protected final Boolean doInBackground(Object... _params) {

        // Any exception other than BusinessException is not caught and ends the task.
        return runValidation(_params);
    }

    //***********************************************************************************************************************************
    /**
     * Encapsulates actions that should run in the UI thread
     *
     * @param _result
     */
    @Override
    protected final void onPostExecute(Boolean _result) {

        // The progress dialog is closed before the listener runs, so the listener can open its own
        // dialog.
        progress.dismissProgress("LibProgress");

        if(listener != null){

            // On success the validated protocol is returned so the listener knows which step
            // passed.
            if(_result)
                listener.onResult(protocol);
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

        // Needs a live context; the weak reference holds the application context, which lives for
        // the whole process.
        progress.showProgress(contextRef.get().getString(R.string.account_configuration_validating_message));
    }

    //***********************************************************************************************************************************
    /**
     * Background process. <p>
     *
     * @param _params The protocol, account, password and server configuration.
     *
     * @return True if the validation succeeded.
     */
    private Boolean runValidation(Object... _params) {

        Boolean result = false;

        try {

            // Stored in the field, not a local, so onPostExecute can hand it to the listener.
            protocol = (Protocol)_params[0];
            final String account = (String)_params[1];
            final String password = (String)_params[2];
            final Draft serverConfig = (Draft )_params[3];

            // Offline is reported as an error without trying to reach the server.
            final boolean networkAvailable = NetworkUtils.isNetworkAvailable(contextRef.get());

            if(networkAvailable){

                final UserBusiness userBusiness = new UserBusiness();

                // Authenticates
                switch (protocol){
                    case IMAP:
                        userBusiness.authenticateImap(account, password, serverConfig);
                        break;
                    case SMTP:
                        userBusiness.authenticateSmtp(account, password, serverConfig);
                        break;
                    case BOTH:
                        // IMAP is tried first; if it throws, SMTP is never attempted and the IMAP
                        // error is reported.
                        userBusiness.authenticateImap(account, password, serverConfig);
                        userBusiness.authenticateSmtp(account, password, serverConfig);
                        break;
                    default:
                        break;
                }

                // Reached only if no authenticate call threw, so true means all requested logins
                // passed.
                result = true;
            }
            else{

                error = BusinessErrorResource.INTERNET_UNAVAILABLE;
            }
        }
        catch(BusinessException e) {

            // Only BusinessException is turned into an error resource.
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

        // Same logic as onPostExecute; not called from the shown code.
        if(listener != null){

            if(_result)
                listener.onResult(protocol);
            else
                listener.onError(error);
        }
    }
    //***********************************************************************************************************************************
}
    //***************************************************************************************************************************************
}
