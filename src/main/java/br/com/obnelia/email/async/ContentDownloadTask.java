package br.com.obnelia.email.async;

import android.content.Intent;

import br.com.obnelia.email.account.MessageManager;
import br.com.obnelia.email.transfer.MailboxBundle;
import br.com.obnelia.email.application.EmailApplication;
import br.com.obnelia.email.controller.TaskListener;
import br.com.obnelia.email.controller.account.AccountStore;
import br.com.obnelia.email.exceptions.BusinessErrorResource;
import br.com.obnelia.email.exceptions.BusinessException;
import br.com.obnelia.email.exceptions.CryptographyException;
import br.com.obnelia.email.mechanism.queue.QueuedTask;
import br.com.obnelia.email.mechanism.security.AesCrypto;
import br.com.obnelia.emailstorage.entity.Attachment;
import br.com.obnelia.emailstorage.entity.Message2;
import br.com.obnelia.emailstorage.entity.MessageContent;
import br.com.obnelia.tools.log.model.business.UOLLog;

import java.util.List;

/**
 * This class is responsible for downloading the contents of mail referenced by id.
 */
public class ContentDownloadTask extends QueuedTask {
    /**
     * The intent filter message successfully downloaded.
     */
    public static final String ACTION_CONTENT_DOWNLOADED = "br.com.obnelia.mail.intent" +
            ".ACTION_MESSAGE_CONTENT_DOWNLOADED";

    /**
     * The intent filter extra message successfully downloaded.
     */
    public static final String EXTRA_MESSAGE_ID = ACTION_CONTENT_DOWNLOADED + "_MESSAGE_ID";

    
    private static String TAG = ContentDownloadTask.class.getSimpleName();

    /**
     * Stores an error message to be displayed to the user in case of failure.
     */
    private BusinessErrorResource error = null;

    /**
     * Responsible for keeping track of listeners and fire some events like {@link
     * TaskListener#onResult(Object)}.
     */
    private TaskListener listener = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public Object doInBackground(final Object[] params) {
        // The parameters must be a real String[], or the cast throws ClassCastException;
        // QueueBuildTask passes the message id as a string.
        return fetchMessage((String[])params);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPostExecute(final Object result) {
        MailboxBundle mailbox = (MailboxBundle) result;
        // A null bundle with a business error notifies the listener of the error; otherwise a null
        // bundle, from a failure, cancellation or a missing message, notifies neither the
        // broadcast receivers nor the listener.
        if (mailbox == null && error != null && listener != null) {
            listener.onError(error);
        }
        if (mailbox != null) {
            if (error == null) {
                final Message2 message = mailbox.message;
                if (message != null) {
                    // notifies the listener about fetched message
                    final Intent intent = new Intent(ContentDownloadTask.ACTION_CONTENT_DOWNLOADED);

                    // inserts the navigation id to be retrieved in the view application
                    intent.putExtra(ContentDownloadTask.EXTRA_MESSAGE_ID, message.id);

                    // broadcast the intent
                    EmailApplication.getInstance().sendBroadcast(intent);
                }
            }


            if (listener != null) {
                if (error == null) {
                    final Message2 message = mailbox.message;
                    final List<Attachment> attachments = mailbox.attachments;
                    final MailboxBundle bundle = new MailboxBundle();
                    bundle.message = message;
                    bundle.attachments = attachments;
                    listener.onResult(bundle);
                } else {
                    listener.onError(error);
                }
            }
        }

        super.onPostExecute(result);
    }

    public ContentDownloadTask(final TaskListener listener) {
        super();
        this.listener = listener;
    }

    private MailboxBundle fetchMessage(final String... params) {
        // A non-numeric id throws NumberFormatException, which is not caught, since this line sits
        // before the try.
        final Long localId = Long.parseLong(params[0]);
        MailboxBundle result = null;

        try {
            if (!isCancelled()) {
                MessageManager manager = new MessageManager();
                // first, try to recover the message
                final Message2 recoveredMessage = manager.getMessageById(localId);

                if (recoveredMessage != null && recoveredMessage.getFolder() != null) {
                    // gets editable message's folder
                    String folderName = recoveredMessage.getFolder().name;

                    // obtains the email address
                    String accountEmail = recoveredMessage.getFolder().getUser().email;

                    // obtains the Message instance
                    if (AccountStore.isActive(accountEmail)) {
                        result = manager.downloadMessage(accountEmail, folderName, recoveredMessage.uid);
                    } else {
                        result = manager.getStoredMessage(accountEmail, folderName, recoveredMessage.uid);
                    }
                    // If decryption fails, the content is left encrypted and the result is still
                    // returned.
                    try {
                        // decrypts the message body
                        final Message2 updated = result.message;

                        if (updated != null) {
                            final MessageContent content = updated.getContent();

                            if (content != null) {
                                final String decryptedContent = AesCrypto.decrypt(content.content);
                                content.content = decryptedContent;
                            }
                        }
                    }catch(CryptographyException cce){}
                }
            }
        } catch (BusinessException e) {
            error = BusinessErrorResource.fromException(e);
            UOLLog.errorWithException(TAG, "mErrorMessage: " + error, e);
        } catch (Exception e) {
            // A null download or any other failure is reported to the listener as an error.
            error = BusinessErrorResource.GENERIC_ERROR;
            UOLLog.errorWithException(TAG, "doInBackground Error", e);
        }

        // The base class hook runs whether or not the fetch succeeded.
        super.doInBackground(params);
        return result;
    }

    /**
     * Notifies the listener that the download is done.
     *
     * @param result the result of the download.
     */
    private void notifyResult(final MailboxBundle result) {
        if (result != null) {
            if (error == null) {
                // gets the ID
                final Message2 message = result.message;

                if (message != null) {

                    // notifies the listener about fetched message
                    final Intent intent = new Intent(ContentDownloadTask.ACTION_CONTENT_DOWNLOADED);

                    // inserts the navigation id to be retrieved in the view application
                    intent.putExtra(ContentDownloadTask.EXTRA_MESSAGE_ID, message.id);

                    // broadcast the intent
                    EmailApplication.getInstance().sendBroadcast(intent);
                }
            }


            if (listener != null) {
                if (error == null) {
                    final Message2 message = result.message;
                    final List<Attachment> attachments = result.attachments;
                    final MailboxBundle bundle = new MailboxBundle();
                    bundle.message = message;
                    bundle.attachments = attachments;
                    listener.onResult(bundle);
                } else {
                    listener.onError(error);
                }
            }
        }

        super.onPostExecute(result);
    }

    /**
     * Broadcasts an intent in order to notify the subscribed receivers that the mail identified
     * by result was downloaded.
     *
     * @param result the result of the download.
     */
    private static void broadcastDownloaded(final MailboxBundle result) {
        // gets the ID
        final Message2 message = result.message;

        if (message != null) {

            // notifies the listener about fetched message
            final Intent intent = new Intent(ContentDownloadTask.ACTION_CONTENT_DOWNLOADED);

            // inserts the navigation id to be retrieved in the view application
            intent.putExtra(ContentDownloadTask.EXTRA_MESSAGE_ID, message.id);

            // broadcast the intent
            EmailApplication.getInstance().sendBroadcast(intent);
        }
    }
}
