package br.com.obnelia.email.async;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentActivity;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.account.MessageManager;
import br.com.obnelia.email.controller.TaskListener;
import br.com.obnelia.email.controller.account.AccountStore;
import br.com.obnelia.email.exceptions.BusinessErrorResource;
import br.com.obnelia.email.exceptions.BusinessException;
import br.com.obnelia.email.mechanism.queue.ThreadPoolManager;
import br.com.obnelia.email.presentation.dialogs.DialogManager;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

import javax.mail.Flags.Flag;

/**
 * <p>
 * Class that updates a flag of a set of messages in a worker thread.</br>
 * The results are delivered to an {@link TaskListener} instance.
 * </p>
 *
 */
public class FlagUpdater {

	/**
	 * Sets one flag on a list of messages in a worker thread and reports to a TaskListener.
	 */
	private static final String TAG = FlagUpdater.class.getSimpleName();

	/**
	 * The running task; callback holds the listener.
	 */
	private FlagUpdateTask task = null;
	private TaskListener callback = null;
	private DialogManager progressDialog = null;
	private WeakReference< Context> contextRef = null;

	/**
	 * Must be true only after setActivity, since the progress code uses progressDialog and
	 * contextRef without null checks.
	 */
	public boolean showProgress = false;

	/**
	 * <p>
	 * Constructor. Instantiates a FlagUpdater to notify the host activity of the
	 * operation result.
	 * </p>
	 *
	 * @param listener Listener to be notified when the operation ends.
	 */
	public FlagUpdater(TaskListener listener){
		this.callback = listener;
	}

	/**
	 * <p>
	 * Sets the activity that will receive the results and manage the progress
	 * feedback.
	 * </p>
	 *
	 * @param activity {@link FragmentActivity} instance.
	 */
	public final void setActivity(FragmentActivity activity){
		// The application context is stored, which outlives the activity and is enough to read the
		// string resource.
		this.contextRef = new WeakReference< Context>(activity.getApplicationContext());
		this.progressDialog = new DialogManager(activity);
	}

	/**
	 * <p>
	 * Enables a progress feedback during the operation.
	 * </p>
	 */
	private void enableProgress(){
		this.showProgress = true;
	}

	/**
	 * <p>
	 * Updates a flag of a list of messages.</p>
	 *
	 * @param accountEmail Account e-mail.
	 * @param folderName Folder name.
	 * @param listIdMessageList List of message to update.
	 * @param flag Flag to be updated.
	 * @param value New value of the flag.
	 */

	public final void updateFlags(String accountEmail,
												String folderName, List< Long> listIdMessageList, Flag flag,
												boolean value){
		ThreadPoolExecutor executor = ThreadPoolManager.getSharedExecutor();

		// Unlike the delete classes, every call starts a new task, even while an earlier one is
		// still running.
		this.task = new FlagUpdateTask();
		try {
			if (Build.VERSION.SDK_INT < 11)
				this.task.execute(accountEmail, folderName, listIdMessageList, new FlagsParams(flag, value));
			else
				this.task.executeOnExecutor(executor, accountEmail, folderName, listIdMessageList, new FlagsParams(flag, value));
		}catch (RejectedExecutionException e) {
			if (callback != null)
				callback.onError(BusinessErrorResource.GENERIC_ERROR);

		}
	}

	/**
	 * <p>
	 * Interrupts the flag update task.
	 * </p>
	 */
	private void cancelUpdate(){
		if (task != null)
			task.cancel(true);
	}

	/**
	 * <p>
	 * Simple data-transfer class to carry flag informations.</p>
	 *
	 */
	private final class FlagsParams implements Serializable {

		protected Flag flag;
		protected Boolean value;

		public FlagsParams(Flag flag, boolean value){
			this.flag = flag;
			this.value = value;
		}

	}

	/**
	 * <p>
	 * Flag-update task. Main class.
	 * </p>
	 *
	 */
	final class FlagUpdateTask extends AsyncTask< Object, Void, Void> {

		private BusinessErrorResource error = null;

		@Override
		protected final Void doInBackground(Object... params) {
			return doUpdate(params);
		}

		@Override
		protected final void onPostExecute(Void result) {
			deliverResult();
		}

		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
			if (showProgress)
				progressDialog.showProgress(contextRef.get().getString(R.string.dialog_updating_message));
		}

		private Void doUpdate(Object... params) {
			String accountEmail = (String)params[0];
			String folderName = (String)params[1];
			List< Long> messageIdList = (List< Long>)params[2];
			FlagsParams flags = (FlagsParams)params[3];

			if (!isCancelled()){
				try {
					// Flags are written only when the account is reported as active; otherwise
					// the task reports success without changes.
					if (AccountStore.isActive(accountEmail)){
						MessageManager messageManager = new MessageManager();
						Flag flag = ((FlagsParams)flags).flag;
						// value was stored as a Boolean from a primitive, so unboxing cannot fail.
						boolean value = ((FlagsParams)flags).value;

						if (messageIdList != null){
							for (Long idMessage : messageIdList){
								messageManager.setMessageFlag(accountEmail,
																					folderName,
																					idMessage,
																					flag,
																					value);
							}
						}

					}
				} catch (BusinessException e) {
					this.error = BusinessErrorResource.fromException(e);
				}
			}

			return null;
		}

		private void deliverResult(){
			if (showProgress)
				progressDialog.dismissProgress("LibProgress");

			if (callback != null){
				if (this.error == null)
					callback.onResult(null);
				else
					callback.onError(this.error);
			}
		}

	}

}
