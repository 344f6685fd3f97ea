package br.com.obnelia.email.async;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentActivity;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.account.MessageManager;
import br.com.obnelia.email.controller.TaskListener;
import br.com.obnelia.email.exceptions.BusinessErrorResource;
import br.com.obnelia.email.exceptions.BusinessException;
import br.com.obnelia.email.mechanism.task.TaskExecutor;
import br.com.obnelia.email.mechanism.queue.ThreadPoolManager;
import br.com.obnelia.email.presentation.dialogs.DialogManager;
import br.com.obnelia.emailstorage.entity.Message2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * <p>
 * Class that manages the deletion of a message in a worker thread.</br>
 * The results are delivered to an {@link TaskListener} instance.
 * </p>
 */

public class MessageDeleter {

	/**
	 * Deletes a list of messages on the shared executor and reports to a TaskListener.
	 */
	private static final String TAG = MessageDeleter.class.getSimpleName();

	private WeakReference<Context> contextRef = null;
	private TaskListener listener = null;
	private MessageDeleteTask deleteTask = null;
	private DialogManager progressDialog = null;

	/**
	 * <p>
	 * Constructor. Instantiates a MessageDeleter to delete messages asynchronously
	 * </p>
	 *
	 * @param listener Listener to be notified when the operation ends.
	 */
	public MessageDeleter(TaskListener listener){
		this.listener = listener;
	}

	/**
	 * <p>
	 * Sets the activity that will receive the results.
	 * </p>
	 *
	 * @param activity Activity context.
	 */
	public final void setActivity(FragmentActivity activity){
		// Only a weak reference to the activity is kept, so a running task does not hold it alive.
		this.contextRef = new WeakReference<Context>(activity);
		this.progressDialog = new DialogManager(activity);
	}

	private void setActivity(Activity activity){
		this.contextRef = new WeakReference<Context>(activity);
	}

	/**
	 * <p>Sets messages to be deleted in a background thread.</br>
	 * The result of the operation will be delivered to the listener interface
	 * provided in the constructor.</br>
	 * If another task for deleting messages is already running,
	 * this one will be ignored. Only one task is allowed to run at time.</br>
	 * </p>
	 *
	 * @param listMessage Messages to be deleted.
	 */
	public final void deleteMessages(List< Message2> listMessage) {
		ThreadPoolExecutor executor = ThreadPoolManager.getSharedExecutor();

		// A call made while a previous delete is still active is ignored, not queued.
		if (!TaskExecutor.isRunning(this.deleteTask)) {
			deleteTask = new MessageDeleteTask();
			// Below API 11 execute is used; from 11 on the task goes to the shared executor.
			if (Build.VERSION.SDK_INT < 11)
				deleteTask.execute(listMessage);
			else
				deleteTask.executeOnExecutor(executor, listMessage);
		}
	}

	/**
	 * <p>
	 * Interrupts the delete task.
	 * </p>
	 */
	private void cancelDelete(){
		if (deleteTask != null)
			deleteTask.cancel(true);
	}

	final class MessageDeleteTask extends AsyncTask< Object, Void, Void> {

		private BusinessErrorResource error = null;

		@Override
		protected final Void doInBackground(Object... params) {
			return doDelete(params);
		}

		@Override
		protected final void onPostExecute(Void result) {
			deliverResult();
		}

		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
			// The progress dialog exists only after setActivity with a FragmentActivity;
			// contextRef must still hold its activity here.
			if (progressDialog != null)
				progressDialog.showProgress(contextRef.get().getString(R.string.dialog_deleting_message));
		}

		private Void doDelete(Object... params) {
			// The first parameter may be any List; it is copied into an ArrayList inside
			// the worker thread.
			ArrayList< Message2> messageToRemove = new ArrayList< Message2>((List< Message2>)params[0]);

			try {
				// A task cancelled before it starts does no deletion and still reports success,
				// since error stays null.
				if (!isCancelled()){
					MessageManager messageManager = new MessageManager();
					messageManager.removeMessages(messageToRemove, contextRef.get());
				}
			} catch (BusinessException e) {
				// Only a BusinessException is turned into an error result; other exceptions are
				// not caught here.
				this.error = BusinessErrorResource.fromException(e);
			}

			return null;
		}

		private void deliverResult(){
			if (progressDialog != null)
				progressDialog.dismissProgress("LibProgress");

			if (listener != null){
				// A null error means success, and the listener then receives null.
				if (this.error == null)
					listener.onResult(null);
				else
					listener.onError(this.error);
			}

		}

	}

}
