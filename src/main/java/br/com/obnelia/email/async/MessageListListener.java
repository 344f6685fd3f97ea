package br.com.obnelia.email.async;

import br.com.obnelia.email.exceptions.BusinessErrorResource;
import br.com.obnelia.emailstorage.entity.Message2;

import java.util.List;

/**
 * <p>
 * Interface definition of a callback to be notified about message list operations. 
 * Classes that are interested to be warn on the final results
 * of the message list operations must implement this interface and
 * pass the result to the callback.
 * </p>
 *
 */
public interface MessageListListener{
	
	/**
	 * Receives the loaded messages, possibly null when the task was cancelled.
	 */
	public void onMessagesLoaded(List< Message2> result);
	/**
	 * Called instead of onMessagesLoaded when loading failed with a business error.
	 */
	public void onError(BusinessErrorResource error);

}
