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
public interface MessageListFlagListener{
	
	/**
	 * isOnNextCall tells the receiver whether this delivery belongs to a subsequent load call.
	 */
	public void onMessagesLoaded(List< Message2> result, boolean isOnNextCall);
	/**
	 * Called instead of onMessagesLoaded when the operation failed.
	 */
	public void onError(BusinessErrorResource errorResource);

}
