package br.com.obnelia.email.async;

import br.com.obnelia.emailstorage.entity.Attachment;

import java.util.List;

/*
 *  Carries the mail details.
 */
public final class MessageDetails {
    /**
     * The e-mail id.
     */
    public long id;

    /**
     * The sender of mail.
     */
    public String sender;

    /**
     * The recipient of mail.
     */
    public String recipient;

    /**
     * The copy recipients of mail.
     */
    public String cc;

    /**
     * The blind copy recipients of mail.
     */
    public String bcc;

    /**
     * The message title or subject.
     */
    public String subject;

    /**
     * The message body.
     */
    public String body;

    /**
     * The attachments.
     */
    public List<Attachment> attachments;

    /**
     * UID of the message being replied to, 0 for none.
     */
    public long replyMessageUid;

    /**
     * UID of the message being forwarded, 0 for none.
     */
    public long forwardMessageUid;

    /**
     * Folder name of the original message.
     */
    public String originalFolderName;

    /**
     * Gets the id.
     *
     * @return the id.
     */
    private long getId() {
        // The getters and setters below are private and unused; callers read and write the public
        // fields directly.
        return this.id;
    }

    /**
     * Sets the id.
     *
     * @param id the id.
     */
    private void setId(final long id) {
        this.id = id;
    }

    /**
     * Gets the sender.
     *
     * @return the sender.
     */
    private String getSender() {
        return this.sender;
    }

    /**
     * Sets the sender.
     *
     * @param sender the sender.
     */
    private void setSender(final String sender) {
        this.sender = sender;
    }

    /**
     * Gets the recipient.
     *
     * @return the recipient.
     */
    private String getRecipient() {
        return this.recipient;
    }

    /**
     * Sets the recipient.
     *
     * @param to the recipient.
     */
    private void setRecipient(final String to) {
        this.recipient = to;
    }

    /**
     * Gets the cc.
     *
     * @return the cc.
     */
    private String getCc() {
        return this.cc;
    }

    /**
     * Sets the cc.
     *
     * @param cc the cc.
     */
    private void setCc(final String cc) {
        this.cc = cc;
    }

    /**
     * Gets the bcc.
     *
     * @return the bcc.
     */
    private String getBcc() {
        return this.bcc;
    }

    /**
     * Sets the bcc.
     *
     * @param bcc the bcc.
     */
    private void setBcc(final String bcc) {
        this.bcc = bcc;
    }

    /**
     * Gets the subject.
     *
     * @return the subject.
     */
    private String getSubject() {
        return this.subject;
    }

    /**
     * Sets the subject.
     *
     * @param subject the subject.
     */
    private void setSubject(final String subject) {
        this.subject = subject;
    }

    /**
     * Gets the text.
     *
     * @return the text.
     */
    private String getBody() {
        return this.body;
    }

    /**
     * Sets the text.
     *
     * @param body the text.
     */
    private void setBody(final String body) {
        this.body = body;
    }

    /**
     * Sets the attachments.
     *
     * @param attachments the attachments.
     */
    private void setAttachments(final List<Attachment> attachments) {
        // Stores the caller's list reference as is, so later changes to that list show through
        // here.
        this.attachments = attachments;
    }

    /**
     * Gets the attachments.
     *
     * @return the attachments.
     */
    private List<Attachment> getAttachments() {
        return this.attachments;
    }

    /**
     * Gets the UID of the message being replied to.
     *
     * @return the UID of the message being replied to.
     */
    private long getReplyMessageUid() {
        return replyMessageUid;
    }

    /**
     * Sets the UID of the message being replied to.
     *
     * @param replyMessageUid the UID of the message being replied to.
     */
    private void setReplyMessageUid(final long replyMessageUid) {
        this.replyMessageUid = replyMessageUid;
    }

    /**
     * Gets the UID of the message being forwarded.
     *
     * @return the UID of the message being forwarded.
     */
    private long getForwardMessageUid() {
        return forwardMessageUid;
    }

    /**
     * Sets the UID of the message being forwarded.
     *
     * @param forwardMessageUid the UID of the message being forwarded.
     */
    private void setForwardMessageUid(final long forwardMessageUid) {
        this.forwardMessageUid = forwardMessageUid;
    }

    /**
     * Gets the folder name of the original message.
     *
     * @return the folder name of the original message.
     */
    private String getOriginalFolderName() {
        return originalFolderName;
    }

    /**
     * Sets the folder name of the original message.
     *
     * @param originalFolderName the folder name of the original message.
     */
    private void setOriginalFolderName(final String originalFolderName) {
        this.originalFolderName = originalFolderName;
    }
}
