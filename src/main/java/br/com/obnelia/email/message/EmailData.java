/*
 * Holds the data for one reply or forward that EmailSender.send queues in the background.
 * EmailSender reads the public fields directly and passes them to MessageManager.queueMessage. The
 * getters and setters are private, so other classes read and write the fields directly. No field
 * is set or checked on creation.
 */
package br.com.obnelia.email.message;

import br.com.obnelia.emailstorage.entity.Attachment;

import java.util.List;

/**
 * Encapsulates base email data.
 */
public final class EmailData {

    /**
     * Row id of the draft being sent; passed first to MessageManager.queueMessage.
     */
    public long draftId;

    /**
     * UID of the message replied to or forwarded; passed to queueMessage along with
     * originalFolderName and isReply.
     */
    public long originalUid;

    /**
     * Message text, passed to queueMessage right after subject.
     */
    public String body;

    /**
     * Address of the sending account; queueMessage receives it second, right after draftId.
     */
    public String accountEmail;

    /**
     * The primary, copy and blind-copy recipients are passed to queueMessage in that order, after
     * accountEmail, each as one String.
     */
    public String recipient;

    public String copyRecipient;

    public String blindCopyRecipient;

    public String subject;

    /**
     * Name of the folder that goes with originalUid when the message is queued.
     */
    public String originalFolderName;

    /**
     * Handed to queueMessage as the same list object; EmailSender does not copy or check it.
     */
    public List<Attachment> attachments;

    /**
     * True for a reply, false for a forward; passed as the last argument to queueMessage.
     */
    public boolean isReply;

    private long getDraftId() {
        return draftId;
    }

    private void setDraftId(long draftId) {
        this.draftId = draftId;
    }

    private String getAccountEmail() {
        return accountEmail;
    }

    private void setAccountEmail(String accountEmail) {
        this.accountEmail = accountEmail;
    }

    private String getRecipient() {
        return recipient;
    }

    private void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    private String getCopyRecipient() {
        return copyRecipient;
    }

    private void setCopyRecipient(String copyRecipient) {
        this.copyRecipient = copyRecipient;
    }

    private String getBlindCopyRecipient() {
        return blindCopyRecipient;
    }

    private void setBlindCopyRecipient(String blindCopyRecipient) {
        this.blindCopyRecipient = blindCopyRecipient;
    }

    private String getSubject() {
        return subject;
    }

    private void setSubject(String subject) {
        this.subject = subject;
    }

    private String getBody() {
        return body;
    }

    private void setBody(String body) {
        this.body = body;
    }

    private String getOriginalFolderName() {
        return originalFolderName;
    }

    private void setOriginalFolderName(String originalFolderName) {
        this.originalFolderName = originalFolderName;
    }

    private void setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
    }

    private List<Attachment> getAttachments() {
        return attachments;
    }

    private long getOriginalUid() {
        return originalUid;
    }

    private void setOriginalUid(long originalUid) {
        this.originalUid = originalUid;
    }

    /**
     * Returns the isReply flag, true for a reply and false for a forward.
     */
    private boolean isRequestReceipt() {
        return isReply;
    }

    private void setIsReply(boolean isReply) {
        this.isReply = isReply;
    }

}
