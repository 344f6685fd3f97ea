package br.com.obnelia.email.async;

import android.os.AsyncTask;
import android.os.Build;

import br.com.obnelia.email.account.MessageManager;
import br.com.obnelia.email.controller.TaskListener;
import br.com.obnelia.email.exceptions.BusinessErrorResource;
import br.com.obnelia.email.exceptions.BusinessException;
import br.com.obnelia.email.exceptions.CryptographyException;
import br.com.obnelia.email.mechanism.task.TaskExecutor;
import br.com.obnelia.email.mechanism.queue.ThreadPoolManager;
import br.com.obnelia.email.mechanism.security.AesCrypto;
import br.com.obnelia.emailstorage.entity.Message2;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * <p>
 * Loads the list of all messages.
 * </p>
 *
 */
public class AllMessagesLoader{
	
	private static final String TAG = AllMessagesLoader.class.getSimpleName();
	
	/**
	 * Lazily created singleton; getInstance is not synchronized.
	 */
	private static AllMessagesLoader instance = null;
	
	public TaskListener listener = null;
	public AllMessagesTask task = null;

	/**
	 * <p>
	 * Returns the shared AllMessagesLoader instance.
	 * </p>
	 * 
	 * @return AllMessagesLoader instance.
	 */
	public static AllMessagesLoader getInstance(){
		if (instance == null) instance = new AllMessagesLoader();
		return instance;
	}
	
	private AllMessagesLoader(){		
	}
	
	private void setListener(TaskListener listener){
		this.listener = listener;
	}
	
	/**
	 * <p>
	 * Lists all messages. The result is delivered
	 * to the listener set through setListener.
	 * </p>
	 */
	private void loadAllMessages(){
		ThreadPoolExecutor executor = ThreadPoolManager.getSharedExecutor();

		// A load requested while one is active is ignored and the listener gets only the first
		// result.
		if (!TaskExecutor.isRunning(task)){
			this.task = new AllMessagesTask();
			if (Build.VERSION.SDK_INT < 11)
				this.task.execute();
			else
				this.task.executeOnExecutor(executor);
		}
	}

	/**
	 * <p>
	 * Interrupts the listing all messages task.
	 * </p>
	 */
	private void cancelLoad(){
		if (this.task != null)
			this.task.cancel(true);
	}

	public final class AllMessagesTask extends AsyncTask< Object, Void, List< Message2>> {

		private BusinessErrorResource error = null;

		@Override
		protected final List< Message2> doInBackground(Object... params) {
			return loadAllInBackground();
		}

		@Override
		protected final void onPostExecute(List< Message2> result) {
			deliverResult(result);
		}



		private List< Message2> loadAllInBackground() {

			MessageManager messageManager = new MessageManager();
			List< Message2> messagesAux = null;

			try {
				if (!isCancelled()) {
					// The returned list is iterated directly, so a null result would throw outside
					// the BusinessException handler.
					messagesAux = messageManager.getAllInboxMessages();

					for (Message2 message : messagesAux){
						if (message != null && message.digest != null){
							final String encryptedPreview = message.digest;

							try {
								final String decryptedPreview = AesCrypto.decrypt(encryptedPreview);
								// The decrypted preview goes into preview; a digest that fails
								// to decrypt leaves preview untouched.
								message.preview = decryptedPreview;
							} catch (CryptographyException e) {
								// a preview that cannot be decrypted is left as it is
							}

						}
					}
				}

			} catch (BusinessException e) {
				this.error = BusinessErrorResource.fromException(e);
			}

			// Null when cancelled before starting or when listing failed; onResult then gets null
			// only in the cancelled case.
			return messagesAux;
		}

		private void decryptMessages(List< Message2> messages){
			for (Message2 message : messages){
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
				if (this.error == null)
					listener.onResult(result);
				else
					listener.onError(this.error);
			}
		}

	}

}
