package br.com.obnelia.email.async;

import java.util.List;

/**
 * This interface handles the various stages of {@link MessageListLoader}:
 *
 * - onLoaded when loading of list is finished - onProgress when any new message is downloaded -
 * onError if an error occurs during this operation
 */
public interface MessageListCallback {

    /**
     * Notifies that the mailbox was loaded.
     *
     * @param result the list of messages.
     */
    void onLoaded(final List<br.com.obnelia.emailstorage.entity.Message2> result);

    /**
     * Notifies the current progress for the mailbox.
     *
     * @param result the current state of the list of messages.
     */
    void onProgress(final List<br.com.obnelia.emailstorage.entity.Message2> result);

    /**
     * Notifies that an error has happened.
     */
    void onError();

}
