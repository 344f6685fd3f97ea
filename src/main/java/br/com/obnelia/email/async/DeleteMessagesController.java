package br.com.obnelia.email.async;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentActivity;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.account.FolderBO;
import br.com.obnelia.email.account.FolderType;
import br.com.obnelia.email.account.MessageManager;
import br.com.obnelia.email.exceptions.BusinessErrorResource;
import br.com.obnelia.email.exceptions.BusinessException;
import br.com.obnelia.email.mechanism.task.TaskExecutor;
import br.com.obnelia.email.mechanism.queue.ThreadPoolManager;
import br.com.obnelia.email.presentation.dialogs.DialogManager;
import br.com.obnelia.emailstorage.entity.Folder2;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Deletes a batch of messages, or empties a folder, on the shared executor and reports to an
 * AttachmentListener.
 */
public class DeleteMessagesController {

	private static final String TAG = DeleteMessagesController.class.getSimpleName();

	private WeakReference< Context> contextRef = null;
	private AttachmentListener listener = null;
	private MessageBatchDeleteTask task = null;
	private DialogManager progressDialog = null;

	/**
	 * Returns true when folderName matches, by name, the account's deleted or quarantine folder; a
	 * missing folder counts as no match.
	 */
	private static boolean isInTrashOrQuarantine(String folderName, String accountEmail) throws BusinessException {
		FolderBO folderBO = new FolderBO();

		Folder2 dFolder = FolderBO.getFolderByType(accountEmail, FolderType.DELETED);
		Folder2 qFolder = FolderBO.getFolderByType(accountEmail, FolderType.QUARANTINE);

		if (((dFolder != null && folderName.equals(dFolder.name)))
				|| (qFolder != null && folderName.equals(qFolder.name)) ) return true;
		return false;
	}

	/**
	 * <p>
	 * Constructor. Instantiates a DeleteMessagesController to delete a batch of messages asynchronous
	 * </p>
	 *
	 * @param listener Listener to be notified when the operation ends.
	 */
	public DeleteMessagesController(AttachmentListener listener){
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
		this.contextRef = new WeakReference< Context>((FragmentActivity)activity);
		this.progressDialog = new DialogManager(activity);
	}

	/**
	 * <p>Sets messages to be deleted in a background thread.</br>
	 * The result of the operation will be delivered to the listener interface
	 * provided in the constructor.</br>
	 * If another task for deleting messages is already running,
	 * this one will be ignored. Only one task is allowed to run at time.</br>
	 * </p>
	 *
	 * @param accountEmail Account e-mail.
	 * @param folderName Folder name.
	 * @param messages Identifiers of the messages to delete.
	 * @param deleteAll Whether the whole folder is emptied when no message is given.
	 */
	public final void deleteMessages(String accountEmail, String folderName, List< Long> messages, boolean deleteAll) {
		ThreadPoolExecutor executor = ThreadPoolManager.getSharedExecutor();

		// While a batch delete is pending or running, new requests are dropped.
		if (!TaskExecutor.isRunning(task)) {
			task = new MessageBatchDeleteTask();
			// Arguments go in a fixed order that doDelete reads back by index: accountEmail, folder, ids,
			// deleteAll.
			if (Build.VERSION.SDK_INT < 11)
				task.execute(accountEmail,
						folderName,
						messages,
						deleteAll);
			else
				task.executeOnExecutor(executor,
						accountEmail,
						folderName,
						messages,
						deleteAll);
		}
	}

	/**
	 * <p>
	 * Interrupts the delete task.
	 * </p>
	 */
	private void cancelDelete(){
		if (task != null)
			task.cancel(true);
	}

	/**
	 * <p>
	 * Main class. Runs the task in a background thread.
	 * </p>
	 *
	 */
	final class MessageBatchDeleteTask extends AsyncTask< Object, Void, Void> {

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
			// setActivity must be called before deleteMessages, since progressDialog and
			// contextRef are used without a null check.
			progressDialog.showProgress(contextRef.get().getString(R.string.dialog_deleting_message));
		}

		private Void doDelete(Object... params) {
			String accountEmail = (String)params[0];
			String folderName = (String)params[1];
			List< Long> messages = (List<Long>)params[2];
			// deleteAll is autoboxed when passed, so unboxing here cannot meet null.
			boolean deleteAll = (Boolean)params[3];


			try {

				if (!isCancelled()){
					MessageManager messageManager = new MessageManager();

					// A null or empty id list empties the folder only when deleteAll is set;
					// otherwise nothing happens and success is reported.
					if (messages == null || messages.isEmpty()){
						if (deleteAll){
							// the whole folder is emptied only when it is Trash or Quarantine
							if (isInTrashOrQuarantine(folderName, accountEmail)){
								// Id 0 with the true flag asks for the whole folder to be removed.
								messageManager.deleteMessage(accountEmail, folderName, 0L, true, null);
							}
						}
					}
					else{
						AttachmentListener delete = listener;
						FolderBO folderBO = new FolderBO();
						// Individual deletes require an existing trash folder; without one the
						// batch fails as a whole before any message is touched.
						if (folderBO.folderExists(accountEmail, FolderType.DELETED)){
							if (messages != null){
								for (Long idMessage : messages){
									// Messages are deleted one by one; a failure stops the loop,
									// leaving earlier ones deleted.
									messageManager.deleteMessage(accountEmail, folderName, idMessage, false, delete);
								}
							}
						} else{
							throw new BusinessException("Error deleting message, trash folder not found.",
									BusinessException.ErrorCode.MAIL_MESSAGE_DELETE_ERROR);
						}

					}

				}
			} catch (BusinessException e) {
				this.error = BusinessErrorResource.fromException(e);
			}

			return null;
		}

		private void deliverResult(){
			progressDialog.dismissProgress("LibProgress");

			if (listener != null){
				if (this.error == null)
					listener.onResult(null);
				else
					listener.onError(this.error);
			}

		}

	}

}
