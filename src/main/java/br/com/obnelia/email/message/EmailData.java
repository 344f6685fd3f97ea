package br.com.obnelia.email.message;

import br.com.obnelia.emailstorage.entity.Attachment;

import java.util.List;

/**
 * Encapsulates base email data.
 */
public final class EmailData {

    /**
     * Account the message is queued under; passed first to MessageManager.queueMessage.
     */
    public long accountId;

    /**
     * Passed to queueMessage along with the signature and the receipt flag; only the new-message
     * path in EmailSender supplies these.
     */
    public long timestamp;

    public String sender;

    public String recipient;

    public String copyRecipient;

    public String blindCopyRecipient;

    public String subject;

    public String body;

    public String signature;

    public List<Attachment> attachments;

    /**
     * Passed as the last argument to queueMessage.
     */
    public boolean requestReceipt;

    private long getAccountId() {
        return accountId;
    }

    private void setAccountId(long accountId) {
        this.accountId = accountId;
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

    private String getSender() {
        return sender;
    }

    private void setSender(String sender) {
        this.sender = sender;
    }

    private String getSignature() {
        return signature;
    }

    private void setSignature(String signature) {
        this.signature = signature;
    }

    private void setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
    }

    private List<Attachment> getAttachments() {
        return attachments;
    }

    private long getTimestamp() {
        return timestamp;
    }

    private void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    private boolean isRequestReceipt() {
        return requestReceipt;
    }

    private void setRequestReceipt(boolean requestReceipt) {
        this.requestReceipt = requestReceipt;
    }

}
