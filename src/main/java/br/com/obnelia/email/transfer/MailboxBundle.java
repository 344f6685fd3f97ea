/*
 * Serializable holder grouping one message, its content and its attachment list; since the
 * accessors are private, other classes read and write the public fields directly.
 */
package br.com.obnelia.email.transfer;

import br.com.obnelia.emailstorage.entity.Attachment;
import br.com.obnelia.emailstorage.entity.Message2;
import br.com.obnelia.emailstorage.entity.MessageContent;

import java.io.Serializable;
import java.util.List;

public final class MailboxBundle implements Serializable {

    /**
     * Java serialization of this bundle succeeds only if the list, its Attachment elements,
     * Message2 and MessageContent are serializable too; otherwise writing throws
     * NotSerializableException.
     */
    public List<Attachment> attachments;

    public Message2 message;

    public MessageContent content;

    private List<Attachment> getAttachments() {
        return attachments;
    }

    private void setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
    }

    private Message2 getMessage() {
        return message;
    }

    private void setMessage(Message2 message) {
        this.message = message;
    }

    private MessageContent getContent() {
        return content;
    }

    private void setContent(MessageContent content) {
        this.content = content;
    }

}
