package br.com.obnelia.email.transfer;

import br.com.obnelia.emailstorage.entity.Attachment;
import br.com.obnelia.emailstorage.entity.Message2;
import br.com.obnelia.emailstorage.entity.MessageContent;

import java.io.Serializable;
import java.util.List;

/**
 * Groups attachments, a message and message content under the folder, account and message names.
 * It is Serializable, so every field type must also be serializable for the bundle to be written
 * out.
 */
public final class MailboxBundle implements Serializable {

    /**
     * The public fields are the only outside access, since every getter and setter is private.
     */
    public List<Attachment> messages;

    public Message2 mailFolder;

    public MessageContent mailAccount;

    private List<Attachment> getMessages() {
        return messages;
    }

    private void setMessages(List<Attachment> messages) {
        this.messages = messages;
    }

    private Message2 getMailFolder() {
        return mailFolder;
    }

    private void setMailFolder(Message2 mailFolder) {
        this.mailFolder = mailFolder;
    }

    private MessageContent getMailAccount() {
        return mailAccount;
    }

    private void setMailAccount(MessageContent mailAccount) {
        this.mailAccount = mailAccount;
    }

}
