/*
 * Loads the messages of one account folder on a background AsyncTask and hands them to a public
 * listener. A single shared instance holds the listener and the current task. loadMessages cancels
 * any pending or running task before starting a new one. The worker fetches either one stored
 * message or the folder's whole stored list, then decrypts each digest into preview. A
 * BusinessException is kept and reported through onError instead of the list.
 */
package br.com.obnelia.email.async;

import android.os.AsyncTask;
import android.os.Build;

import br.com.obnelia.email.account.MessageManager;
import br.com.obnelia.email.exceptions.BusinessErrorResource;
import br.com.obnelia.email.exceptions.BusinessException;
import br.com.obnelia.email.exceptions.CryptographyException;
import br.com.obnelia.email.mechanism.queue.ThreadPoolManager;
import br.com.obnelia.email.mechanism.security.AesCrypto;
import br.com.obnelia.emailstorage.entity.Message2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * <p>
 * Loads the list of messages from a specific account folder.
 * </p>
 *
 */
public class MessageListLoader2{

	private static final String TAG = MessageListLoader2.class.getSimpleName();

	private static MessageListLoader2 instance = null;

	public MessageListListener listener = null;
	private MessageListTask task = null;


	public static MessageListLoader2 getInstance(){
		if (instance == null) instance = new MessageListLoader2();
		return instance;
	}

	private MessageListLoader2(){
	}

	private void setListener(MessageListListener listener){
		this.listener = listener;
	}

	private void loadMessages(String accountEmail, String folderName){
		// Minus one is not positive, so loadInBackground takes the whole-folder branch.
		loadMessages(accountEmail, folderName, (long)-1);
	}

	public final void loadMessages(String accountEmail, String folderName, long messageId){
		ThreadPoolExecutor executor = ThreadPoolManager.getSharedExecutor();

		// Pending and running both count as active. A task cancelled here gets onCancelled rather
		// than onPostExecute, so its result never reaches the listener.
		boolean taskRunning = false;
		if (this.task != null){
			if (this.task.getStatus() == AsyncTask.Status.PENDING || this.task.getStatus() == AsyncTask.Status.RUNNING)
				taskRunning = true;
			else if (this.task.getStatus() == AsyncTask.Status.FINISHED)
				taskRunning = false;
		}
		if (taskRunning){
			if (task != null)
				this.task.cancel(true);
		}

		this.task = new MessageListTask();
		// Below API level 11 the task uses AsyncTask's own execute; later levels run it on the
		// shared pool executor.
		if (Build.VERSION.SDK_INT < 11)
			this.task.execute(accountEmail, folderName, messageId);
		else
			this.task.executeOnExecutor(executor, accountEmail, folderName, messageId);
	}


	/**
	 * <p>
	 * Checks if the listing task is running.
	 * </p>
	 * 
	 * @return <b>true</b> if the task is running, <b>false</b>
	 * if it is not.
	 */
	private boolean isLoading(){
		boolean isRunning = false;
		if (this.task != null){
			if (this.task.getStatus() == AsyncTask.Status.PENDING || this.task.getStatus() == AsyncTask.Status.RUNNING)
				isRunning = true;
			else if (this.task.getStatus() == AsyncTask.Status.FINISHED)
				isRunning = false;
		}
		return isRunning;
	}

	/**
	 * <p>
	 * Interrupts the listing task.
	 * </p>
	 */
	private void cancelLoad(){
		if (this.task != null)
			this.task.cancel(true);
	}	
	
	/**
	 * <p>
	 * Releases the worker thread.
	 * </p>
	 */
	public static void shutdownExecutor(){
		// This is the same pool that loadMessages and the other loaders in this package obtain
		// through getSharedExecutor.
		ThreadPoolManager.shutdown();
	}

	final class MessageListTask extends AsyncTask< Object, Void, List< Message2>> {

		private BusinessErrorResource error = null;

		@Override
		protected final List< Message2> doInBackground(Object... params) {
			return loadInBackground(params);
		}

		@Override
		protected final void onPostExecute(List< Message2> result) {
			deliverResult(result);
		}

		private List< Message2> loadInBackground(Object... params) {
			String accountEmail = (String)params[0];
			String folderName = (String)params[1];
			// The argument arrives boxed as a Long from loadMessages, and this cast unboxes it.
			long messageId = (long)params[2];


			MessageManager messageManager = new MessageManager();
			List< Message2> messages = null;

			if (!isCancelled()) {
				try {


					// An id of 42 yields a one-entry list holding that stored message. An id of 0
					// or -1 loads the whole folder instead.
					if (messageId > 0){
						messages = new ArrayList< Message2>();
						Message2 message = MessageManager.getStoredMessageEntity(accountEmail, folderName, messageId);
						messages.add(message);
					}else{
						// gets all messages of the folder
						messages = messageManager.getStoredMessageList(accountEmail, folderName);
					}

					// Decryption writes into preview; the digest field keeps its encrypted
					// value.
					decryptMessages(messages);


				} catch (BusinessException e) {
					// The error takes precedence: deliverResult reports it and ignores whatever
					// list was built.
					this.error = BusinessErrorResource.fromException(e);
				}
			}
			// This is null when the task was cancelled before loading began.
			return messages;
		}

		private void decryptMessages(List< Message2> messages){
			for (Message2 message : messages){
				// Null entries and messages without a digest are skipped, so their preview keeps
				// its stored value.
				if (message != null && message.digest != null){
					final String encryptedPreview = message.digest;

					try {
						final String decryptedPreview = AesCrypto.decrypt(encryptedPreview);
						message.preview = decryptedPreview;
					} catch (CryptographyException e) {
						// a preview that cannot be decrypted is left as it is
					}

				}
			}
		}

		private void deliverResult(List< Message2> result){
			if (listener != null){
				// The list is passed only when no error was recorded, and it may be null.
				if (this.error == null)
					listener.onMessagesLoaded(result);
				else
					listener.onError(this.error);
			}
		}

	}

}
